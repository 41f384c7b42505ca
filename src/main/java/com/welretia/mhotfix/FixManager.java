/*
 * Coordinates hotfix patching. init stores the application context, sets fix logging from the
 * SDK's OpenFixLog parameter and runs an init task on a new thread. Server responses reach
 * handleFixResponse, which either starts an APK download when the signature check fails or
 * downloads version and channel patches. For each patch it records the name, type and MD5 in
 * fixTypes and counts it in totalFixes, which the download listener compares with completedFixes
 * before calling restartApp. appContext and controller are static, so applyFix works only after
 * the constructor and init have run.
 */
package com.welretia.mhotfix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.welretia.mdownload.Downloader;
import com.welretia.sdk.WelretiaSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FixManager {

    /**
     * Static so applyFix and restartApp can reach it; it is set only by init.
     */
    static Context appContext;
    static FixController controller;
    protected Handler handler = new FixHandler(this);
    private static View view;
    private static AlertDialog alertDialog;
    private static Button button;
    /**
     * URL of the APK download started when the signature check fails; it stays empty until then.
     */
    static String pendingUrl = "";
    int totalFixes;
    int completedFixes;
    Activity activity;
    /**
     * Holds two kinds of entries: a patch file name mapped to version or channel, and the keys
     * version_MD5 and channel_MD5 mapped to their expected checksums. Entries are never removed,
     * so later responses overwrite them.
     */
    Map<String, String> fixTypes;

    private void downloadFile(Context context, String url) {
        // Each download gets its own listener bound to this manager, so every listener updates the
        // same counters and map.
        new Downloader(context, url).setListener(new FixDownloadListener(this, context)).start();
    }

    private void applyFixIfAvailable(Context context) {
        if (controller.isFixAvailable(context)) {
            applyFix(new RestartCallback(this));
        }
    }

    public FixManager() {
        controller = new FixController();
        fixTypes = new HashMap<>();
    }

    public static FixManager getInstance() {
        return FixManagerHolder.instance;
    }

    /**
     * Must run before applyFix. Reading the log setting is optional, and any failure is ignored,
     * which leaves the logger as it was.
     */
    public final void init(Context context) {
        appContext = context;
        try {
            // 从 SDKParams 中获取 OpenFixLog 配置
            boolean enableFixLog = WelretiaSDK.getInstance().getSDKParams().getBoolean("OpenFixLog");
            FixLogger.setEnabled(enableFixLog);
        } catch (Exception e) {

        }
        // 如果有补丁 apply
        new Thread(new FixInitTask(this, context)).start();
    }

    private static void restartWithAlarm() {
        final PendingIntent pendingIntent = PendingIntent
                .getActivity(
                        appContext.getApplicationContext(),
                        0,
                        appContext.getPackageManager()
                                .getLaunchIntentForPackage(
                                        appContext.getPackageName()), 0);
        final AlarmManager alarmManager = (AlarmManager) appContext
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
        System.exit(0);
    }

    /**
     * Expects optional apk, version and channel objects, each with a file URL; version and channel
     * also need an md5. Example: a response with both version and channel gives totalFixes 2, and
     * the restart then waits for both downloads.
     */
    void handleFixResponse(JSONObject jsonObject, Context context) {
        totalFixes = 0;
        completedFixes = 0;
        if (!jsonObject.has("apk") && !jsonObject.has("version") && !jsonObject.has("channel")) {
            FixLogger.error("不需要修复或返回的参数有误:" + jsonObject.toString());
            return;
        }

        if (jsonObject.has("apk")) {
            try {
                String apkUrl = jsonObject.getJSONObject("apk").getString("file");
                FixLogger.log("需要更新apk 下载链接是:" + apkUrl);
                // The APK is fetched only when the signature check fails. With a valid signature
                // the apk entry is ignored and the patches below are still handled.
                if (!FixUtils.isSignatureValid(context)) {
                    FixLogger.log("检测到签名被修改，需要更新apk");
                    pendingUrl = apkUrl;
                    new Thread(new ApkDownloadTask(this, apkUrl)).start();
                    return; // 需要更新APK，直接返回不进行重启
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 说明只是有补丁 直接下载
        if (jsonObject.has("version")) {
            try {
                String versionUrl = jsonObject.getJSONObject("version").getString("file");
                String versionName = FixUtils.getFileName(versionUrl);
                String versionMd5 = jsonObject.getJSONObject("version").getString("md5");
                // 每发现一个类型 计数器+1
                totalFixes++;
                fixTypes.put(versionName, "version");
                fixTypes.put("version_MD5", versionMd5);

                FixLogger.log("需要修复全渠道bug 下载链接是:" + versionUrl);
                downloadUrl(context, versionUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 说明只是有补丁 直接下载
        if (jsonObject.has("channel")) {
            try {
                String channelUrl = jsonObject.getJSONObject("channel").getString("file");
                String channelName = FixUtils.getFileName(channelUrl);
                String channelMd5 = jsonObject.getJSONObject("channel").getString("md5");
                // 每发现一个类型 计数器+1
                totalFixes++;
                fixTypes.put(channelName, "channel");
                fixTypes.put("channel_MD5", channelMd5);


                FixLogger.log("需要修复单渠道bug 下载链接是:" + channelUrl);
                downloadUrl(context, channelUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void downloadUrl(Context context, String url) {
        FixLogger.log("url是：" + url);
        downloadFile(context, url);
    }

    private void startApkDownload(String apkUrl) {
        pendingUrl = apkUrl;
        new Thread(new ApkDownloadTask(this, apkUrl)).start();
    }

    private void downloadFirstUrl(Context context, String[] urls) {
        if (urls.length > 2) {
            downloadFile(context, urls[0]);
        } else {
            downloadFile(context, urls[0]);
        }
    }

    void startCheckThread(Context context) {
        new Thread(new BackgroundCheckTask(this, context)).start();
    }


    // 验证后准备重启
    void restartApp() {
        // Relaunches the launch activity through the static appContext. If the controller still
        // reports a fix, it then applies it again with a RestartCallback.
        PackageManager packageManager = appContext.getPackageManager();
        if (packageManager == null) {
            FixLogger.error("packageManager为空 无法重启");
            return;
        }
        Intent intent = packageManager.getLaunchIntentForPackage(appContext.getPackageName());
        if (intent != null) {
            // 设置 Intent 的标志，确保应用程序重启时启动到主 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 重启应用程序
            appContext.startActivity(intent);
            if (controller.isFixAvailable(appContext)) {
                applyFix(new RestartCallback(this));
            }
        } else {
            FixLogger.error("intent为空 无法重启");
        }
    }

    /**
     * When init or the constructor has not set these statics, the call only logs an error and the
     * callback is never invoked.
     */
    static void applyFix(FixCallback fixCallback) {
        if (controller == null || appContext == null) {
            FixLogger.error("没有实例化对象,请先调用CheckFix方法");
        } else {
            controller.apply(appContext, fixCallback);
        }
    }
}
