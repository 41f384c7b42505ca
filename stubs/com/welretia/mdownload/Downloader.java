// Stand-in for the host SDK's downloader: a small working replacement (plain HTTP GET into files/download).
package com.welretia.mdownload;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {

    /** One worker for all downloads, so that the callbacks of several downloads never overlap. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String url;
    private DownloadListener listener;

    public Downloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Downloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    private void download() {
        listener.onPrepare();
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(new File(context.getFilesDir(), "download"), name);
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                copy(connection.getInputStream(), new FileOutputStream(file));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            listener.onFailure(e);
            return;
        }
        listener.onComplete(name, file.getPath(), file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** True when the MD5 of the file at path is the given hex string (any case). */
    public static boolean checkMd5(String path, String md5) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }
}
