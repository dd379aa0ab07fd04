/*
 * WebView chrome callbacks that keep page console output and JavaScript dialogs away from the
 * user: console messages are reported as handled, and alert, confirm and prompt are answered at
 * once without any UI.
 */
package app.shell;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class GameChromeClient extends WebChromeClient {

    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();

        if (!message.contains("[DOWNLOAD]") && !message.contains("[CACHE]") &&
            !message.contains("[NETWORK]") && !message.contains("[MAIN]") &&
            !message.contains("[PRELOAD]") && !message.contains("[BACKGROUND]") &&
            !message.contains("[RESOURCE]") && !message.contains("[LOCAL]")) {
            message.contains("[LOADER]");
        }
        // Returning true marks every message as handled, whatever its text.
        return true;
    }

    public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        result.confirm();
        return true;
    }

    public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Always accepted, so window.confirm() in the page returns true.
        result.confirm();
        return true;
    }

    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Resolves to the prompt's default value, as if the user accepted it unchanged.
        result.confirm(defaultValue);
        return true;
    }
}
