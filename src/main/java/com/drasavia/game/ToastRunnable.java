/*
 * Shows the message as a short Toast, using the bridge's activity as the context; NativeBridge
 * posts it to the UI thread from showToast.
 */
package com.drasavia.game;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final MainActivity.NativeBridge bridge;
    public final String message;

    public ToastRunnable(MainActivity.NativeBridge nativeBridge, String message) {
        bridge = nativeBridge;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(bridge.activity, message, Toast.LENGTH_SHORT).show();
    }
}
