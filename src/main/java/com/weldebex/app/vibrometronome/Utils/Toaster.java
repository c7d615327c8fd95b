/*
 * Shows a message as a long-duration toast from any context, with one static call and no state.
 */
package com.weldebex.app.vibrometronome.Utils;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
