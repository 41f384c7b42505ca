/*
 * Runs each download on its own new thread, writing into destPath plus ".tmp" and renaming it to
 * destPath only after the whole body is read, so an incomplete file never carries the final name.
 * Listener events are posted to the main looper in order. When the destination already exists
 * there is just onFinished(1); otherwise onStart comes first, then one onProgress per read, then
 * onFinished(0 or 2).
 */
package cn.m4399.ad.support.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.ad.spi.DownloadListener;
import cn.m4399.ad.support.AdLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The built-in downloader: an HTTP GET on a worker thread into a temporary file that is renamed to
 * the destination when complete. The listener is told on the main thread.
 */
public class FileDownloads {
    /**
     * These are the event kinds for deliver, and the codes match DownloadListener's finish codes:
     * 0 success, 1 already there, 2 failure.
     */
    private static final int START = 0, PROGRESS = 1, FINISH = 2;
    private static final int CODE_SUCCESS = 0, CODE_EXISTS = 1, CODE_FAILED = 2;

    /**
     * A single handler on the main looper, so posts from any worker thread run there in the order
     * they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void download(final String url, final String destPath, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dest = new File(destPath);
                // An existing destination ends the call before any network use, and onStart is not
                // sent in that case.
                if (dest.exists()) {
                    deliver(listener, FINISH, 0, 0, CODE_EXISTS);
                    return;
                }
                deliver(listener, START, 0, 0, 0);
                File temp = new File(destPath + ".tmp");
                // The code starts as failure and becomes success only after the rename, so a
                // non-200 reply, an exception or a failed rename all report 2.
                int code = CODE_FAILED;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // getContentLength is -1 when the server sends no length, and that value
                        // reaches onProgress as the total.
                        float total = connection.getContentLength();
                        temp.getParentFile().mkdirs();
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(temp);
                        byte[] buffer = new byte[64 * 1024];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // There is one post per read of up to 64 KB, with done as the bytes so
                            // far; e.g. a 200 KB body gives at least four progress posts.
                            deliver(listener, PROGRESS, total, done, 0);
                        }
                        out.close();
                        in.close();
                        if (temp.renameTo(dest)) {
                            code = CODE_SUCCESS;
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    AdLogger.error("Download failed: %s, %s", url, e);
                }
                // This removes the partial or unrenamed temporary file on every failure path.
                if (code != CODE_SUCCESS) {
                    temp.delete();
                }
                deliver(listener, FINISH, 0, 0, code);
            }
        }).start();
    }

    /**
     * Delivers one event to the listener on the main thread.
     */
    private static void deliver(final DownloadListener listener, final int event, final float total,
                               final float done, final int code) {
        // The values are captured when posted, so each runnable reports the totals as they were at
        // its own read.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (event == START) {
                    listener.onStart();
                } else if (event == PROGRESS) {
                    listener.onProgress(total, done);
                } else {
                    listener.onFinished(code);
                }
            }
        });
    }

    /**
     * The package name inside an apk file, or null when it is no readable apk.
     */
    public static String getApkPackageName(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null ? info.packageName : null;
    }

    public static void delete(String path) {
        new File(path).delete();
    }
}
