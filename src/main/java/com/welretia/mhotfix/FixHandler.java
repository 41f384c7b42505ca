/*
 * Runs on the main looper. It turns the downloaded apk File in msg.obj into a content URI from the
 * app's FileProvider, whose authority is "<package>.FileProvider", and starts a view intent of the
 * apk MIME type.
 */
package com.welretia.mhotfix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 主线程处理类：把ApkDownloadTask下载好的apk（msg.obj，File）交给系统安装器
 */
final class FixHandler extends Handler {

    FixHandler(FixManager manager) {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Context context = FixManager.appContext;
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", (File) msg.obj);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from the application context; the read grant
        // lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        FixLogger.log("安装apk:" + uri);
        context.startActivity(intent);
    }
}
