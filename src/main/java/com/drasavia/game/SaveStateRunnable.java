/*
 * Posted to the UI thread by NativeBridge before it opens a browser; it calls window.saveGameState
 * in the activity's WebView if the page defines that function.
 */
package com.drasavia.game;

public final class SaveStateRunnable implements Runnable {
    public final MainActivity.NativeBridge bridge;

    public SaveStateRunnable(MainActivity.NativeBridge nativeBridge) {
        bridge = nativeBridge;
    }

    @Override
    public final void run() {
        bridge.activity.webView.evaluateJavascript("if(window.saveGameState) window.saveGameState();", null);
    }
}
