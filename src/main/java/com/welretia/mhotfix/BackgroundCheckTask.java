/*
 * Posts the app's package name and versionCode as JSON to the FixCheckUrl SDK parameter and passes
 * the parsed JSON reply to a FixResponseListener. A non-200 status or any exception goes to
 * onError instead, and run returns without calling onSuccess.
 */
package com.welretia.mhotfix;

import android.content.Context;

import com.welretia.request.RequestCallback;
import com.welretia.sdk.WelretiaSDK;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 后台检查任务类：向修复服务器（SDKParams的FixCheckUrl）询问要下载的修复文件，结果交给FixResponseListener
 */
final class BackgroundCheckTask implements Runnable {
    final FixManager manager;
    final Context context;

    BackgroundCheckTask(FixManager fixManager, Context context) {
        this.manager = fixManager;
        this.context = context;
    }

    @Override
    public void run() {
        RequestCallback callback = new FixResponseListener(this);
        JSONObject response;
        try {
            String url = WelretiaSDK.getInstance().getSDKParams().getString("FixCheckUrl");
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The body is UTF-8 JSON such as {"package":"<package>","versionCode":12}.
            byte[] body = new JSONObject().put("package", context.getPackageName())
                    .put("versionCode", versionCode).toString().getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                // The stream is closed before the response code is read, so the whole request has
                // been written first.
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError("HTTP " + connection.getResponseCode() + " 地址:" + url);
                    return;
                }
                // The "\\A" delimiter makes the whole stream one token; an empty body makes next()
                // throw, which ends in onError.
                response = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            } finally {
                // Runs on the non-200 early return as well as on success and on exceptions.
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.onError(e.toString());
            return;
        }
        // This call is outside the try, so an exception thrown while handling a success is not
        // reported through onError.
        callback.onSuccess(response);
    }
}
