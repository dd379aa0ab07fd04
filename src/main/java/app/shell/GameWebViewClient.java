/*
 * Navigation and resource hooks for the game WebView, bound to one MainActivity. Requests whose
 * URL contains /res/ are offered to MainActivity's resolver and served from the returned response,
 * falling back to the normal load. URLs that match payment keywords are handed to an external app,
 * and non-web schemes are kept out of the WebView. After each page load, the script is flagged as
 * running in the native shell and the window goes immersive fullscreen.
 */
package app.shell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasavia.game.MainActivity;

public final class GameWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Set after every finished load, so each new document gets the flag, but only once loading
        // is done.
        view.evaluateJavascript("window.__NATIVE_APP__ = true;", null);
        // Sticky immersive mode lets a swipe reveal the bars briefly and then hides them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.contains("/res/")) {
            try {
                int index = url.indexOf("/res/");
                String resPath = url.substring(index + 1);
                String fileName = MainActivity.resolveUrl(activity, resPath);
                // A null name, a null response or any exception all fall through to the default
                // load below.
                if (fileName != null) {
                    WebResourceResponse response = MainActivity.createResourceResponse(activity, fileName);
                    if (response != null) return response;
                }
            } catch (Exception e) {
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            String lowerUrl = url.toLowerCase();
            // A lowercase substring test over the whole URL, so a keyword in the host, path or
            // query all match.
            if (lowerUrl.contains("alipay") || lowerUrl.contains("weixin") ||
                lowerUrl.contains("wechat") || lowerUrl.contains("wxpay") ||
                lowerUrl.contains("paypal") || lowerUrl.contains("stripe") ||
                lowerUrl.contains("pay.") || lowerUrl.contains("/pay/") ||
                lowerUrl.contains("/payment/") || lowerUrl.contains("/checkout/") ||
                lowerUrl.contains("unionpay") || lowerUrl.contains("bestpay") ||
                lowerUrl.contains("jdpay") || lowerUrl.contains("yeepay") ||
                lowerUrl.contains("99bill") || lowerUrl.contains("kuaiqian") ||
                lowerUrl.contains("tenpay") || lowerUrl.contains("payment-gateway")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
                return true;
            }
        }
        // True cancels the load: http, https and file URLs stay in the WebView, while any other
        // scheme, such as "tel:", is dropped.
        return !url.startsWith("http") && !url.startsWith("https") && !url.startsWith("file");
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }
}
