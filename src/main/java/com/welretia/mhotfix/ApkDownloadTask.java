/*
 * Downloads an apk from the given URL with the Downloader on the application context. When it
 * completes, it sends the file to the manager's handler as message 0, so installation happens on
 * the main thread. Start and failure are only logged, so a failed download leads to no install.
 */
package com.welretia.mhotfix;

import com.welretia.mdownload.DownloadListener;
import com.welretia.mdownload.Downloader;

import java.io.File;

/**
 * 下载新的apk，再由FixHandler交给系统安装器
 */
final class ApkDownloadTask implements Runnable {
    private final FixManager manager;
    private final String apkUrl;

    ApkDownloadTask(FixManager manager, String apkUrl) {
        this.manager = manager;
        this.apkUrl = apkUrl;
    }

    @Override
    public void run() {
        new Downloader(FixManager.appContext, apkUrl).setListener(new DownloadListener() {
            @Override
            public void onPrepare() {
                FixLogger.log("开始下载apk:" + apkUrl);
            }

            @Override
            public void onComplete(String name, String path, File file) {
                // msg.obj must be the downloaded File, because FixHandler casts it to File.
                manager.handler.obtainMessage(0, file).sendToTarget();
            }

            @Override
            public void onFailure(Throwable throwable) {
                FixLogger.error("apk下载失败:" + throwable);
            }
        }).start();
    }
}
