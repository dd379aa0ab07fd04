/*
 * Shows the update screen, starts a background update check as soon as it is created, and relays
 * progress and completion back onto the UI thread. onCreate inflates the layout, binds the views,
 * creates a GameUpdateManager for this activity and submits an UpdateCheckTask to the manager's
 * executor. Worker code reports back through updateProgress and launchGame, which both post
 * runnables with runOnUiThread. The retry button is wired to a RetryClickListener, and onDestroy
 * shuts down the manager's executor.
 */
package com.drasavia.game;

import app.shell.ProgressTask;
import app.shell.GameUpdateManager;
import app.shell.RetryClickListener;
import app.shell.StatusRunnable;
import app.shell.UpdateCheckTask;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

/**
 * 更新界面Activity
 * 负责初始化UI、协调更新管理器和界面更新
 */
public class UpdateActivity extends Activity {
    // 日志级别
    public static final int UPDATE_LEVEL = 0;
    // 更新管理器
    public GameUpdateManager updater;
    // UI组件
    public TextView statusText;
    public TextView versionInfoText;
    public ProgressBar mainProgressBar;
    public TextView mainProgressText;
    public ProgressBar fileProgressBar;
    public TextView currentFileText;
    public TextView errorText;
    public Button retryButton;
    public TextView tipText;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("========== UpdateActivity 启动 ==========");
        logInfo("开始初始化更新界面");
        setContentView(R.layout.activity_update);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // initViews must run before startUpdateCheck, because that method hides errorText and
        // retryButton.
        initViews();
        updater = new GameUpdateManager(this);
        startUpdateCheck();
    }
    
    private void initViews() {
        statusText = findViewById(R.id.tvStatus);
        versionInfoText = findViewById(R.id.tvVersionInfo);
        mainProgressBar = findViewById(R.id.progressBarMain);
        mainProgressText = findViewById(R.id.tvMainProgress);
        fileProgressBar = findViewById(R.id.progressBarFile);
        currentFileText = findViewById(R.id.tvCurrentFile);
        errorText = findViewById(R.id.tvError);
        retryButton = findViewById(R.id.btnRetry);
        tipText = findViewById(R.id.tvTip);
        
        // The listener receives this activity.
        retryButton.setOnClickListener(new RetryClickListener(this));
    }
    
    /**
     * 更新进度显示
     * @param currentTask 当前任务
     * @param total 总数
     * @param percent 进度
     * @param currentFile 当前文件
     */
    public final void updateProgress(int currentTask, int total, int percent, String currentFile) {
        // Can be called from worker threads: the values are handed to a ProgressTask, which
        // touches the views on the UI thread.
        runOnUiThread(new ProgressTask(this, currentTask, total, percent, currentFile));
    }
    /**
     * 启动游戏
     */
    public final void launchGame() {
        Log.d("UpdateActivity", "更新完成，启动游戏");
        // Posts StatusRunnable with 1 to the UI thread; the log line above is written on whichever
        // thread calls this method.
        runOnUiThread(new StatusRunnable(this, 1));
    }
    
    public final void startUpdateCheck() {
        logInfo("========== 开始更新检查 ==========");
        logInfo("UpdateActivity 正在启动热更新流程");
        // Hides any earlier error state, so a repeated check starts with the error text and the
        // retry button gone.
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // extras is assigned before UpdateCheckTask(updater, 1) is submitted to the manager's
        // executor, which has to be cast to ExecutorService.
        updater.extras = this;
        ((ExecutorService) updater.executorService).execute(new UpdateCheckTask(updater, 1));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (updater != null) {
            ExecutorService executor = (ExecutorService) updater.executorService;
            // shutdown lets tasks that were already submitted finish but rejects new ones; the
            // isShutdown check keeps it from being called twice.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        }
    }

    /**
     * Info级别日志输出
     */
    private void logInfo(String msg) {
        // All messages from this activity are logged at info level under the "UpdateActivity" tag.
        Log.i("UpdateActivity", msg);
    }
}
