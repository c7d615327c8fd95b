/*
 * Single-method callback that receives one Beat to act on.
 */
package com.weldebex.app.vibrometronome;

public interface PlayAction {
    void playAction(Beat beat);
}
