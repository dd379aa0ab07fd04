/*
 * Exercises MainActivity, the game's WebView host, under Robolectric: what the lifecycle does to
 * audio focus and page state, how the WebViewClient serves and routes URLs, how page dialogs are
 * answered, and the NativeInterface bridge. setUp runs the whole start lifecycle with a
 * no-animation intent and then clears the started activities, so each test sees only the intents
 * it causes itself.
 */
package com.drasavia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void setUp() {
        Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * A minimal GET request for calling shouldInterceptRequest directly; only the URL matters to
     * the checks below.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void lifecycleKeepsAudioFocusAndGameState() {
        assertEquals("file:///android_asset/game/index.html", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // script in the file page may read neither other local files nor other origins
        assertFalse(activity.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // On create the activity asks for the audio-control permission with request code 1001, and
        // requests full audio focus with its own listener.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.permission.CONTROL_AUDIO", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(activity.focusListener, audio.getLastAudioFocusRequest().listener);
        // A result of -1 is PackageManager.PERMISSION_DENIED. The denial still leads to a focus
        // request, this time through the stored AudioFocusRequest.
        activity.onRequestPermissionsResult(1001, new String[]{"android.permission.CONTROL_AUDIO"}, new int[]{-1});
        assertEquals(activity.focusListener, audio.getLastAudioFocusRequest().listener);
        assertEquals(activity.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        // Pausing gives that same request back. Resuming asks the page to restore its state, but
        // only when the page defines restoreGameState.
        controller.pause();
        assertEquals(activity.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        controller.resume();
        assertEquals("if(window.restoreGameState) window.restoreGameState();", web.getLastEvaluatedJavascript());
        // Back is swallowed so the game stays open, and long clicks are consumed by returning
        // true.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
    }

    @Test
    public void resourcesComeFromDownloadCacheThenAssets() throws Exception {
        WebViewClient client = web.getWebViewClient();
        File cached = new File(activity.getFilesDir(), "game/res/3/ui/a.json");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "{\"a\": 1}".getBytes());
        // For example, res/3/ui/a.json is read from files/game/res/3/ui/a.json and served as
        // application/json.
        WebResourceResponse fromCache = client.shouldInterceptRequest(activity.webView, request("https://game.example/res/3/ui/a.json"));
        assertEquals("application/json", fromCache.getMimeType());
        assertEquals("{\"a\": 1}", new String(fromCache.getData().readAllBytes()));
        // There is no cached copy of res/7/logo.png, so it is served from the assets.
        WebResourceResponse fromAssets = client.shouldInterceptRequest(activity.webView, request("https://game.example/res/7/logo.png"));
        assertEquals("image/png", fromAssets.getMimeType());
        assertTrue(fromAssets.getData().readAllBytes().length > 0);
        // Null lets the WebView fetch normally, both for a /res/ file found nowhere and for any
        // path outside /res/.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://game.example/res/7/none.webp")));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://game.example/js/main.js")));
    }

    @Test
    public void paymentUrlsOpenOutsideAndOnlyWebSchemesLoad() {
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://mapi.alipay.com/gateway?x=1"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://mapi.alipay.com/gateway?x=1", sent.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:123"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://game.example/next.html"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/game/index.html"));
        // After each page load a flag is set, so page script can tell that it runs inside the app.
        client.onPageFinished(activity.webView, "file:///android_asset/game/index.html");
        assertEquals("window.__NATIVE_APP__ = true;", web.getLastEvaluatedJavascript());
    }

    @Test
    public void pageDialogsAreAnsweredAtOnce() {
        WebChromeClient chrome = web.getWebChromeClient();
        boolean[] confirmed = new boolean[2];
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());
        assertTrue(chrome.onJsAlert(activity.webView, "u", "m", alert));
        JsResult confirm = new JsResult(result -> confirmed[1] = result.getResult());
        assertTrue(chrome.onJsConfirm(activity.webView, "u", "m", confirm));
        assertTrue(confirmed[0] && confirmed[1]);
        JsPromptResult prompt = new JsPromptResult(result -> {});
        assertTrue(chrome.onJsPrompt(activity.webView, "u", "name?", "player", prompt));
        assertEquals("player", prompt.getStringResult());
    }

    @Test
    public void nativeInterfaceBridge() throws Exception {
        // The bridge is registered under the name NativeInterface. Toasts and browser launches are
        // posted to the main looper, so each call is followed by idling it.
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) web.getJavascriptInterface("NativeInterface");
        assertNotNull(bridge);
        bridge.showToast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // getDeviceInfo returns JSON whose sdk field reads 35 in this run.
        assertEquals(35, new JSONObject(bridge.getDeviceInfo()).getInt("sdk"));
        bridge.openExternalBrowser("https://game.example/help");
        shadowOf(Looper.getMainLooper()).idle();
        // Before the browser opens, the page is told to save its state.
        assertEquals("if(window.saveGameState) window.saveGameState();", web.getLastEvaluatedJavascript());
        assertEquals("https://game.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, a VIEW intent that nothing resolves fails, and the bridge
        // reports this with a toast instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openExternalBrowser("https://game.example/help");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无法打开浏览器", ShadowToast.getTextOfLatestToast());
    }
}
