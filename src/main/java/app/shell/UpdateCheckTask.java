/*
 * Runs one step of the update check, picked by step. Step 1 is the background flow: it checks
 * storage, posts step 2 to show the checking status, and compares the code versions and the stored
 * resource versions. It then runs the code and resource updates and posts step 3 or 4 to launch
 * the game. If any exception is thrown, it posts an UpdateErrorTask with a user message instead.
 * Steps 0, 3, 4 and any other value launch the game when the manager's extras is not null.
 */
package app.shell;

import android.content.SharedPreferences;
import android.util.Log;

import com.drasavia.game.UpdateActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class UpdateCheckTask implements Runnable {
    public final GameUpdateManager manager;
    /**
     * Selects the branch in run; the step 1 flow posts new instances with steps 2, 3 and 4 through
     * postToMain.
     */
    public final int step;

    public UpdateCheckTask(GameUpdateManager manager, int step) {
        this.step = step;
        this.manager = manager;
    }

    @Override
    public void run() {
        switch (step) {
            case 0: {
                final UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    activity.launchGame();
                    return;
                }
                return;
            }

            case 1: {
                // Read only after the remote version check, for the two resource version numbers.
                final SharedPreferences prefs = (SharedPreferences) manager.prefs;
                try {
                    Log.d("GameUpdateManager", "[HOTUPDATE] 开始版本检查和更新流程");
                    
                    // 检查存储空间
                    if (!manager.hasEnoughSpace()) {
                        // The catch below picks its user message by matching the storage-shortage
                        // phrase in this text, so the two strings must stay the same.
                        throw new IOException("存储空间不足，至少需要100MB可用空间");
                    }
                    
                    // 切换到检查更新状态
                    manager.postToMain(new UpdateCheckTask(manager, 2));
                    
                    // 获取当前版本和远程版本
                    final String currentVersion = manager.getCurrentVersion();
                    Log.d("GameUpdateManager", "[HOTUPDATE] 当前版本: ".concat(currentVersion));
                    
                    String remoteVersion;
                    try {
                        remoteVersion = manager.fetchRemoteVersion();
                        Log.d("GameUpdateManager", "[HOTUPDATE] 远程版本: " + remoteVersion);
                    } catch (SSLException e) {
                        Log.e("GameUpdateManager", "[HOTUPDATE] SSL证书验证失败", e);
                        throw new IOException("SSL证书验证失败: " + e.getMessage());
                    } catch (IOException e) {
                        // Only IOExceptions whose message mentions Trust anchor or
                        // CertPathValidator are rewrapped, with a certificate-path prefix the
                        // outer catch also matches; all others are rethrown unchanged. The null
                        // check comes first because getMessage may return null.
                        if (e.getMessage() != null && 
                            (e.getMessage().contains("Trust anchor") || 
                             e.getMessage().contains("CertPathValidator"))) {
                            Log.e("GameUpdateManager", "[HOTUPDATE] 证书路径验证失败", e);
                            throw new IOException("证书路径验证失败: " + e.getMessage());
                        }
                        throw e;
                    }
                    
                    // Any difference counts as an update, not only a newer remote: current "1.2"
                    // with remote "1.1" still gives true.
                    final boolean needUpdate = !currentVersion.equals(remoteVersion);
                    Log.d("GameUpdateManager", "[HOTUPDATE] 是否需要更新: " + needUpdate);

                    // Posted before updateCode and updateResources are called, so the version info
                    // task is queued ahead of any update work.
                    manager.postToMain(new VersionInfoTask(manager, needUpdate, currentVersion, remoteVersion));
                    // 检查资源版本
                    int remoteResVersion = prefs.getInt("current_res_version_remote", 5);
                    int currentResVersion = prefs.getInt("current_res_version", 2);
                    
                    Log.d("GameUpdateManager", "[HOTUPDATE] 资源版本检查 - 当前: " + currentResVersion + ", 远程: " + remoteResVersion);
                    // Only a strictly higher remote resource version triggers an update; an equal
                    // or lower one is skipped.
                    final boolean needResUpdate = remoteResVersion > currentResVersion;
                    

                    // 如果代码需要更新，执行代码更新
                    if (needUpdate) {
                        Log.d("GameUpdateManager", "[HOTUPDATE] 需要进行代码更新");
                        manager.updateCode(remoteVersion);
                    }
                    
                    // 如果资源需要更新，执行资源更新
                    if (needResUpdate) {
                        Log.d("GameUpdateManager", "[HOTUPDATE] 需要进行资源更新");
                        manager.updateResources(remoteResVersion);
                    } else {
                        Log.d("GameUpdateManager", "[HOTUPDATE] 资源版本已最新，无需更新");
                    }
                    
                    // 如果代码和资源都不需要更新，通知游戏启动
                    if (!needUpdate && !needResUpdate) {
                        Log.d("GameUpdateManager", "[HOTUPDATE] 代码和资源都无需更新，通知游戏启动");
                        manager.postToMain(new UpdateCheckTask(manager, 3));
                    } else {
                        Log.d("GameUpdateManager", "[HOTUPDATE] 更新流程完成，资源更新会发送最终通知");
                        // 将在资源更新完成时通知游戏启动
                        // 仅在不需要资源更新但需要代码更新时通知
                        if (needUpdate && !needResUpdate) {
                            Log.d("GameUpdateManager", "[HOTUPDATE] 仅代码更新完成，通知游戏启动");
                            manager.postToMain(new UpdateCheckTask(manager, 4));
                        }
                    }

                } catch (Exception e) {
                    Log.e("GameUpdateManager", "[HOTUPDATE] 更新流程出错", e);
                    
                    // 可以显示错误信息并提供重试选项
                    String errorMessage;
                    // Exceptions from updateCode and updateResources land here too. The exception
                    // type is tested first, then message substrings; the last branch uses the raw
                    // message, or a fixed text when it is null.
                    if (e instanceof ConnectException) {
                        errorMessage = "网络连接失败，请检查网络设置";
                    } else if (e instanceof SocketTimeoutException) {
                        errorMessage = "网络连接超时，请检查网络状态";
                    } else if (e instanceof UnknownHostException) {
                        errorMessage = "无法解析服务器地址，请检查DNS设置";
                    } else if (e instanceof SSLException) {
                        errorMessage = "SSL连接失败，可能是设备时间不正确或证书问题";
                    } else if (e.getMessage() != null && e.getMessage().contains("存储空间不足")) {
                        errorMessage = "设备存储空间不足，请清理后重试";
                    } else if (e.getMessage() != null && 
                               (e.getMessage().contains("Trust anchor") || 
                                e.getMessage().contains("CertPathValidator") ||
                                e.getMessage().contains("证书路径验证失败"))) {
                        errorMessage = "证书验证失败，请检查设备时间是否正确";
                    } else if (e.getMessage() != null && e.getMessage().contains("文件下载失败")) {
                        errorMessage = "文件下载失败，请检查网络连接";
                    } else {
                        errorMessage = e.getMessage() != null ? "更新失败: " + e.getMessage() : "更新失败，请稍后重试";
                    }
                    // Kind 0 makes UpdateErrorTask forward the message to the activity's UI
                    // thread.
                    manager.postToMain(new UpdateErrorTask(manager, errorMessage, 0));
                }
                
                return;
            }
        
            case 2: {
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    Log.i("UpdateActivity", "[UPDATE] 开始版本检查");
                    // Hands the status change to the activity's UI thread as StatusRunnable with
                    // code 0.
                    activity.runOnUiThread(new StatusRunnable(activity, 0));
                }
                return;
            }
            
            case 3: {
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    activity.launchGame();
                }
                return;
            }
            
            // Steps 3 and 4 act the same here; they differ only in which condition of step 1
            // posted them.
            case 4: {
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    activity.launchGame();
                }
                return;
            }
            default:
                UpdateActivity activity = (UpdateActivity) manager.extras;
                if (activity != null) {
                    activity.launchGame();
                }
        }
    }
}
