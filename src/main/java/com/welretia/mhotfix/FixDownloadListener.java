/*
 * Handles each finished patch download. It counts the download as completed and looks up its file
 * name in the manager's fixTypes map to find its type. It then checks the file against that type's
 * MD5: a version match saves state Fix_All, a channel match saves Fix_Single, and a mismatch
 * deletes the file.
 */
package com.welretia.mhotfix;

import android.content.Context;

import com.welretia.mdownload.DownloadListener;
import com.welretia.mdownload.Downloader;

import java.io.File;

final class FixDownloadListener implements DownloadListener {
    private FixManager manager;
    private Context context;

    FixDownloadListener(FixManager fixManager, Context context) {
        this.manager = fixManager;
        this.context = context;

    }

    @Override
    public final void onPrepare() {
        FixLogger.log("onPrepare");
    }

    @Override
    public final void onComplete(String name, String path, File file) {
        // 下载完成+1
        manager.completedFixes++;
        FixLogger.log("下载完成，开始修复");
        String fileType = manager.fixTypes.get(name);
        if (fileType.equals("version")) {
            if (Downloader.checkMd5(path, manager.fixTypes.get("version_MD5"))) {
                FixUtils.saveFixState(context, "Fix_All");
                FixLogger.log("version_MD5验证通过");
            } else {
                // 删除文件 等待下次下载
                file.delete();
                FixLogger.error("version_MD5验证失败 删除文件并等待下次下载");
            }
        }
        if (fileType.equals("channel")) {
            if (Downloader.checkMd5(path, manager.fixTypes.get("channel_MD5"))) {
                FixUtils.saveFixState(context, "Fix_Single");
                FixLogger.log("channel_MD5验证通过");
            } else {
                // 删除文件 等待下次下载
                file.delete();
                FixLogger.error("channel_MD5验证失败 删除文件并等待下次下载");
            }
        }
        // 所有修复下载完且有验证通过的补丁才重启应用
        if (manager.totalFixes == manager.completedFixes && FixManager.controller.isFixAvailable(context)) {
            manager.restartApp();
        }
    }

    @Override
    public final void onFailure(Throwable throwable) {
        FixLogger.error("下载失败:" + throwable);
    }
}
