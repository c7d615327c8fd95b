/*
 * The two beat kinds: Downbeat for a pattern's first slot, Backbeat for the rest.
 */
package com.weldebex.app.vibrometronome;

enum Beat {
    Downbeat,
    Backbeat
}
