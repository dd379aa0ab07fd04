/*
 * Hosts a full-screen, portrait, immersive WebView that loads the bundled game page from assets
 * and keeps it in step with the activity lifecycle. onCreate sets up the window, builds and
 * configures the WebView, exposes NativeBridge to page scripts, then requests audio focus and
 * finally loads the page. Audio focus is requested on create and resume and released on pause and
 * destroy; those steps share the audioManager, focusListener and focusRequest fields. The static
 * helpers map game resource URLs either to a downloaded copy under the app's files directory or to
 * assets, and wrap the chosen file in a WebResourceResponse whose MIME type is picked from the
 * URL's ending.
 */
package com.drasavia.game;

import app.shell.AudioFocusHelper;
import shell.FocusListener;
import app.shell.GameChromeClient;
import app.shell.GameWebViewClient;
import app.shell.LongClickBlocker;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import compat.NotificationAccess;
import compat.NotificationApi24;
import compat.PermissionRequester;

import org.json.JSONObject;

public class MainActivity extends Activity {
    // 游戏资源路径
    private static final String ASSETS_URL = "file:///android_asset/game/index.html";
    /**
     * Prefix that resolveUrl prepends to build asset URLs and that createResourceResponse strips
     * to get a path for the AssetManager.
     */
    private static final String ASSETS_URL_PREFIX = "file:///android_asset/";

    /**
     * Set to null in onDestroy; onResume, onPause, onLowMemory and onTrimMemory all check for null
     * before touching it.
     */
    public WebView webView;
    public FrameLayout container;
    public AudioManager audioManager;
    /**
     * Assigned only on API 26 and above by requestAudioFocus, and kept so that releaseAudioFocus
     * abandons the same request object that was granted.
     */
    public AudioFocusRequest focusRequest;
    /**
     * Below API 26 the legacy abandonAudioFocus call matches on this listener instance, so it must
     * be the same one that was passed to requestAudioFocus.
     */
    public FocusListener focusListener;

    // 日志级别
    public static final int LOG_LEVEL = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 13+ 检查并申请音频控制权限
        Integer firstPermissionIndex = 0;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            int permissionState;
            if (sdkInt < Build.VERSION_CODES.TIRAMISU
                    && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.CONTROL_AUDIO")) {
                NotificationAccess notificationAccess = new NotificationAccess(this);
                boolean enabled;
                if (sdkInt >= Build.VERSION_CODES.N) {
                    enabled = NotificationApi24.areNotificationsEnabled(notificationAccess.manager);
                } else {
                    // 旧系统通过 AppOpsManager 反射检查通知开关
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    ApplicationInfo appInfo = getApplicationInfo();
                    String packageName = getApplicationContext().getPackageName();
                    int uid = appInfo.uid;
                    try {
                        Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                        Method checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                        Integer op = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                        enabled = ((Integer) checkOpNoThrow.invoke(appOps, op, uid, packageName)) == AppOpsManager.MODE_ALLOWED;
                    } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                            | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                        enabled = true;
                    }
                }
                permissionState = enabled ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                // Inside the API 33+ branch this is the check that runs: CONTROL_AUDIO is tested
                // for this process's pid and uid.
                permissionState = checkPermission("android.permission.CONTROL_AUDIO",
                        android.os.Process.myPid(), android.os.Process.myUid());
            }
            // When the permission is not granted, a request goes out with code 1001, which
            // onRequestPermissionsResult matches; onCreate does not wait for the answer and
            // carries on with window and audio setup.
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {"android.permission.CONTROL_AUDIO"};
                HashSet<Integer> skippedIndices = new HashSet<>();
                if (TextUtils.isEmpty(permissions[0])) {
                    throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                            + " must not contain null or empty values");
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && TextUtils.equals(permissions[0], "android.permission.POST_NOTIFICATIONS")) {
                    skippedIndices.add(firstPermissionIndex);
                }
                int skippedCount = skippedIndices.size();
                String[] filteredPermissions = skippedCount > 0 ? new String[1 - skippedCount] : permissions;
                if (skippedCount > 0) {
                    if (skippedCount != 1) {
                        if (!skippedIndices.contains(firstPermissionIndex)) {
                            filteredPermissions[0] = permissions[0];
                        }
                        PermissionRequester.requestPermissions(this, permissions, 1001);
                    }
                } else {
                    PermissionRequester.requestPermissions(this, permissions, 1001);
                }
            }
        }

        // 全屏设置
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature on the line above must come before setContentView further down, or
        // the framework throws; these flags hide the status bar and keep the screen on while the
        // game is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 固定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 隐藏状态栏和导航栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // 创建主容器
        container = new FrameLayout(this);
        // Black shows through wherever the WebView has not drawn anything.
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        // 启用 WebContentsDebugging
        WebView.setWebContentsDebuggingEnabled(true);
        
        // 创建 WebView
        webView = new WebView(this);
        // MATCH_PARENT in both directions makes the WebView fill the whole container.
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
        // WebView 配置
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);      // 启用 WebView 数据库
        // 设置数据库路径
        settings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Pages loaded from file URLs can still use file and asset resources directly, but this
        // and the next setting stop their scripts from reading other file URLs or content from
        // other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 默认缓存策略
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // With a wide viewport and overview mode the page is laid out at the width set by its
        // viewport meta tag and scaled to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        // Renders the WebView into a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new GameWebViewClient(this));
        webView.setWebChromeClient(new GameChromeClient());
        // Page scripts reach NativeBridge as window.NativeInterface; only its @JavascriptInterface
        // methods can be called from the page.
        webView.addJavascriptInterface(new NativeBridge(), "NativeInterface");
        // Long presses are blocked twice: by this listener and by setLongClickable(false) just
        // below.
        webView.setOnLongClickListener(new LongClickBlocker());
        
        webView.setLongClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        
        // 优先使用缓存
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        // 允许混合内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadsImagesAutomatically(true);
        
        // 初始化音频
        if (audioManager == null) {
            // A fresh activity always starts with audioManager null, so on first create focus is
            // requested here before the page starts loading.
            initAudio();
        }
        
        // 加载资源
        webView.loadUrl(ASSETS_URL);
    }

    // ==================== 音频管理 ====================

    public final void initAudio() {
        // Builds a new FocusListener on every call, so a second call (as from
        // onRequestPermissionsResult) replaces the listener that releaseAudioFocus later uses
        // below API 26; any exception is swallowed, and a missing AudioManager makes request and
        // release return early.
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            focusListener = new FocusListener();
            requestAudioFocus();
        } catch (Exception e) {
            // 音频初始化失败时忽略
        }
    }

    public final void requestAudioFocus() {
        try {
            // Also called from every onResume; it returns quietly when initAudio never obtained
            // the AudioManager.
            if (audioManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and above: a request with game usage and sonification content type is
                // built through AudioFocusHelper and stored in focusRequest before focus is asked
                // for.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                AudioFocusHelper.prepare();
                focusRequest = AudioFocusHelper.acceptDelayedFocusGain(
                                AudioFocusHelper.newFocusRequestBuilder().setAudioAttributes(attributes))
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                AudioFocusHelper.requestFocus(audioManager, focusRequest);
            } else {
                // Below API 26 the legacy call asks for lasting focus on the music stream, with
                // focusListener as the callback.
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            // 请求音频焦点失败时忽略
        }
    }

    public final void releaseAudioFocus() {
        // Called from both onPause and onDestroy; failures are ignored so the lifecycle callback
        // still completes.
        try {
            if (audioManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Skipped when no request was ever stored, for example if requestAudioFocus threw
                // before assigning focusRequest.
                if (focusRequest != null) {
                    AudioFocusHelper.abandonFocus(audioManager, focusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception e) {
            // 释放音频焦点失败时忽略
        }
    }

    // ==================== 生命周期 ====================

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Undoes onPause: the WebView and its timers resume, and the page may restore its state
        // through window.restoreGameState if it defines that function.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            webView.evaluateJavascript(
                    "if(window.restoreGameState) window.restoreGameState();",
                    null);
        }
        requestAudioFocus();
        // The immersive flags are applied again because they can be cleared while the activity is
        // in the background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers stops JavaScript timers for every WebView in the process, not only this
            // one; onResume restarts them.
            webView.pauseTimers();
        }
        releaseAudioFocus();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The view is detached from container before destroy, and the field is nulled so later
        // callbacks such as onTrimMemory skip it.
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Focus is released before super.onDestroy so the audio manager no longer holds the
        // listener once the activity is torn down.
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both branches call initAudio, so audio is set up whatever the user answered; this builds
        // a new listener and requests focus again even though onCreate already did so.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initAudio();
            } else {
                initAudio();
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again only when focus returns, for example after a dialog or the
        // notification shade closes.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Not calling super keeps the default back handling, which would finish the activity, from
     * running.
     */
    @Override
    public final void onBackPressed() {
        // 禁用返回键
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // freeMemory drops WebView caches; System.gc only asks the VM to collect.
        if (webView != null) {
            webView.freeMemory();
            System.gc();
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (webView != null) {
            // Critical pressure frees WebView memory and also asks for a GC; low, background,
            // moderate and complete only free WebView memory; any other level, such as
            // TRIM_MEMORY_UI_HIDDEN, does nothing.
            switch (level) {
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    webView.freeMemory();
                    System.gc();
                    break;
                case TRIM_MEMORY_RUNNING_LOW:
                    webView.freeMemory();
                    break;
                case TRIM_MEMORY_BACKGROUND:
                case TRIM_MEMORY_MODERATE:
                case TRIM_MEMORY_COMPLETE:
                    webView.freeMemory();
                    break;
            }
        }
    }

    // ==================== URL 解析和资源拦截 ====================

    /**
     * URL解析
     * 将 https//res/xxx.png 转换为实际存在的路径
     */
    public static String resolveUrl(MainActivity activity, String url) {
        // 移除前导斜杠
        if (url.startsWith("/")) {
            // Only one leading slash is removed, so "/res/a.png" and "res/a.png" resolve alike.
            url = url.substring(1);
        }
        
        // Returns null for anything not under res/, so such URLs are left unresolved.
        if (!url.startsWith("res/")) {
            return null;
        }
        
        // 检查本地缓存
        String gameDir = activity.getFilesDir().getAbsolutePath() + "/game/";
        // Example: "res/3/ui/btn.webp" checks <filesDir>/game/res/3/ui/btn.webp, and a downloaded
        // copy there takes priority over assets.
        String localFile = gameDir + url;  // 路径已包含version（如 res/3/xxx.webp）
        File file = new File(localFile);
        
        // The path must be a regular file; a directory with that name falls through to the asset
        // lookup.
        if (file.exists() && file.isFile()) {
            return "file://" + activity.getFilesDir().getAbsolutePath() + "/game/" + url;
        }
        
        // 检查assets中的版本号格式：res/{version}/xxx.webp → res/xxx.webp
        // 例如：res/3/rhl_wuqi/wuqi_qidao.webp → file:///android_asset/game/res/rhl_wuqi/wuqi_qidao.webp
        if (url.matches("^res/\\d+/.*")) {
            // 去掉版本号：res/3/xxx.webp → res/xxx.webp
            String cleanUrl = url.replaceFirst("^res/\\d+/", "res/");
            // Only the first all-digit segment right after res/ is removed, so "res/3/4/a.webp"
            // becomes "res/4/a.webp"; unversioned paths fall through to the default asset URL
            // without any existence check.
            return ASSETS_URL_PREFIX + "game/" + cleanUrl;
        }
        
        // 默认从assets加载
        return ASSETS_URL_PREFIX + "game/" + url;
    }

    /**
     * Opens a stream for an asset or file URL and passes it unclosed to WebResourceResponse for
     * the WebView to read; null means either the scheme is not handled or the file could not be
     * opened (a missing file throws FileNotFoundException, which is an IOException).
     */
    public static WebResourceResponse createResourceResponse(MainActivity activity, String url) {
        try {
            String mimeType = getMimeType(url);
            InputStream inputStream;
            
            if (url.startsWith(ASSETS_URL_PREFIX)) {
                String assetPath = url.replace(ASSETS_URL_PREFIX, "");
                inputStream = activity.getAssets().open(assetPath);
            } else if (url.startsWith("file://")) {
                String localPath = url.replace("file://", "");
                inputStream = new FileInputStream(localPath);
            } else {
                return null;
            }
            
            // "UTF-8" is passed as the encoding for every type, binary ones included.
            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
            
        } catch (IOException e) {
            // 资源无法读取
            return null;
        }
    }

    public static String getMimeType(String url) {
        // The whole URL is lower-cased and matched on its ending, so "A.PNG" gives image/png,
        // while "a.png?v=2" falls through to application/octet-stream.
        String extension = url.toLowerCase();
        
        if (extension.endsWith(".png")) return "image/png";
        if (extension.endsWith(".jpg") || extension.endsWith(".jpeg")) return "image/jpeg";
        if (extension.endsWith(".webp")) return "image/webp";
        if (extension.endsWith(".atlas") || extension.endsWith(".meta") || extension.endsWith(".json")) return "application/json";
        if (extension.endsWith(".js")) return "application/javascript";
        if (extension.endsWith(".css")) return "text/css";
        if (extension.endsWith(".html")) return "text/html";
        if (extension.endsWith(".xml") || extension.endsWith(".tmx")) return "application/xml";
        if (extension.endsWith(".bin")) return "application/octet-stream";
        if (extension.endsWith(".skel")) return "application/octet-stream";
        
        return "application/octet-stream";
    }

    // ==================== 内部类 ====================
    
    public class NativeBridge {

        /**
         * Gives ToastRunnable and SaveStateRunnable a route back to the activity and its webView.
         */
        final MainActivity activity = MainActivity.this;

        /**
         * Private, so only MainActivity can build the instance that onCreate registers with the
         * WebView.
         */
        private NativeBridge() {}
        
        @JavascriptInterface
        public void log(String message) {
            // 根据JS日志的[LEVEL]判断级别（日志输出已关闭）
            if (message.contains("[ERROR]") || message.contains("[JS-ERROR]")) {
                // 错误日志
            } else if (message.contains("[WARN]") || message.contains("[JS-WARN]")) {
                // 警告日志
            }
            
            // 特殊标签过滤
            if (!message.contains("[DOWNLOAD]") && !message.contains("[CACHE]") && !message.contains("[NETWORK]")
                    && !message.contains("[MAIN]") && !message.contains("[PRELOAD]")
                    && !message.contains("[BACKGROUND]") && !message.contains("[RESOURCE]")
                    && !message.contains("[LOCAL]")) {
                message.contains("[LOADER]");
            }
        }
        
        @JavascriptInterface
        public void logError(String message) {
            // 日志输出已关闭
        }
        
        @JavascriptInterface
        public void logWarn(String message) {
            // 日志输出已关闭
        }
        
        @JavascriptInterface
        public void logInfo(String message) {
            // 日志输出已关闭
        }
        
        @JavascriptInterface
        public void logResource(String message) {
            // 日志输出已关闭
        }
        
        @JavascriptInterface
        public void showToast(String message) {
            // Bridge methods are called on a WebView background thread, so the toast is posted to
            // the UI thread through ToastRunnable.
            runOnUiThread(new ToastRunnable(this, message));
        }
        
        @JavascriptInterface
        public void vibrate(long milliseconds) {
            // When there is no vibrator service or hardware, the call does nothing; the duration
            // is taken from the page as given.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(milliseconds);
            }
        }
        
        @JavascriptInterface
        public void openExternalBrowser(String url) {
            // The save call is only queued on the UI thread, not awaited, so the browser intent
            // may start before window.saveGameState has run.
            runOnUiThread(new SaveStateRunnable(this));
            
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK opens the browser in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // Any failure, such as no app being able to handle the URL, shows a toast instead
                // of throwing back into the page.
                showToast("无法打开浏览器");
            }
        }
        
        @JavascriptInterface
        public void notifyPaymentStarted() {
        }
        
        @JavascriptInterface
        public void notifyPaymentCompleted() {
        }
        
        @JavascriptInterface
        public String getDeviceInfo() {
            try {
                // Builds a JSON object with model, brand, release version and SDK level and
                // returns it as a string; if building fails the page gets "{}".
                JSONObject info = new JSONObject();
                info.put("model", Build.MODEL);
                info.put("brand", Build.BRAND);
                info.put("version", Build.VERSION.RELEASE);
                info.put("sdk", Build.VERSION.SDK_INT);
                return info.toString();
            } catch (Exception e) {
                return "{}";
            }
        }
        
    }
}
