/*
 * Runs the download for an ad. startDownload passes the URL to the external Downloader from
 * AdManager when one is set and the bundle's origin is not "ucenter". Otherwise it asks the user
 * in a confirm dialog and then uses FileDownloads. The static pendingUrls set is shared by every
 * instance and marks URLs that are in flight, so a repeat tap only shows a toast; each listener
 * removes its URL in onFinished, and clearDownloading empties the set. Both listeners report
 * start, success and failure to the AdActionCallback, and the internal path checks the saved APK's
 * package before opening the system installer.
 */
package cn.m4399.ad.advert.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.component.NetworkConfirmDialog;
import cn.m4399.ad.spi.DownloadListener;
import cn.m4399.ad.spi.Downloader;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.download.FileDownloads;

import java.io.File;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推广下载的动作，包括：
 * <ul>
 * <li>优先使用外部设置的下载器，否则弹窗确认后使用内置的下载器</li>
 * <li>下载监听：回调下载开始、完成、失败的事件</li>
 * <li>内置下载器下载成功后，跳转到安装界面</li>
 * </ul>
 */
public class DownloadAction {

    // 待完成的下载地址
    private static final HashSet<String> pendingUrls = new HashSet<>();

    /**
     * 弹窗确认，使用内置的下载器下载当前推广
     */
    private void confirmAndDownload(final Context context, final Bundle bundle, final AdActionCallback callback) {
        AdLogger.debug("Will use default downloader: extra params: %s", bundle);

        final String url = bundle.getString("KEY_BUNDLE_NORMAL_URL");

        // The dialog is shown only when canShowDialog accepts the context, which is then cast to
        // Activity. If it is refused, only a warning is logged and the callback receives no event.
        if (ContextChecker.canShowDialog(context)) {
            NetworkConfirmDialog.show((Activity) context, new int[]{
                            R.string.m4399ad_dialog_title_confirm_download,
                            R.string.m4399ad_action_download,
                            R.string.m4399ad_action_cancel
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The URL is marked pending only when the user confirms, so
                                // cancelling leaves it free for the next attempt.
                                pendingUrls.add(url);
                                downloadInternal(url, bundle, callback);
                            }
                        }
                    }
            );
        } else {
            AdLogger.warn("Unable to start default downloader...");
        }
    }

    /**
     * Only empties the set, which makes every URL startable again; it does nothing to downloads
     * that are already running.
     */
    public static void clearDownloading() {
        pendingUrls.clear();
    }

    /**
     * 开始推广下载
     */
    void startDownload(final Context context, final Bundle bundle, final AdActionCallback callback) {
        final String url = bundle.getString("KEY_BUNDLE_NORMAL_URL");

        // A URL still in pendingUrls is mid-download, so the user gets a toast filled with the
        // bundle's appName and no second download starts.
        if (pendingUrls.contains(url)) {
            AdLogger.error("");
            showFormattedToast(R.string.m4399ad_message_downloading, bundle.getString("appName"));
            return;
        }

        final Downloader downloader = AdManager.getInstance().getDownloader();
        if (null == downloader) {
            confirmAndDownload(context, bundle, callback);
        } else if ("ucenter".equals(bundle.getString("origin", ""))) {
            confirmAndDownload(context, bundle, callback);
        } else {
            AdLogger.debug("Will use external downloader: extra params: %s", bundle);
            // The URL is marked before download is called, so a second tap is caught even before
            // the external downloader calls onStart.
            pendingUrls.add(url);
            downloader.download(url, bundleToJson(bundle), createExternalListener(url, bundle, callback));
        }
    }

    // 事件码：21 下载开始，22 下载完成，23 下载失败；结束码：0 成功，1 非失败的结束
    private DownloadListener createExternalListener(final String url, final Bundle bundle,
                                                    final AdActionCallback callback) {
        return new DownloadListener() {
            @Override
            public void onStart() {
                AdLogger.debug("================> External downloader: start download");
                showFormattedToast(R.string.m4399ad_message_start_download, bundle.getString("appName"));
                callback.onEvent(21, bundle);
            }

            @Override
            public void onProgress(float total, float downloaded) {
                AdLogger.debug("================> External downloader: notify progress");
            }

            @Override
            public void onFinished(int code) {
                pendingUrls.remove(url);

                AdLogger.debug("================> External downloader: download finished with code %s", code);

                // Code 1 ends the download with no toast and no event; only code 0 sends the
                // completed event.
                if (code == 1 || code == 0) {
                    if (code == 0) {
                        callback.onEvent(22, bundle);
                    }
                } else {
                    showToast(R.string.m4399ad_message_download_failed);
                    callback.onEvent(23, bundle);
                }
            }
        };
    }

    /**
     * Derives a fixed file name from the URL with hash = hash * 17 + char over each character in
     * long arithmetic. For "ab" this gives 0*17+97 = 97, then 97*17+98 = 1747, so the path is
     * downloadDir/1747.apk. The same URL always maps to the same file.
     */
    private String apkPathFor(String downloadUrl) {
        long hash = 0;
        for (int i = 0; i < downloadUrl.length(); i++) {
            hash = hash * 17 + downloadUrl.charAt(i);
        }
        return AdManager.getInstance().getDownloadDir() + File.separator + Math.abs(hash) + ".apk";
    }

    /**
     * Copies each bundle entry by key. A value that JSONObject.put rejects is printed and skipped,
     * and the remaining keys are still copied.
     */
    private JSONObject bundleToJson(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();

        for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, bundle.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    private Context appContext() {
        return AdContextHolder.getContext();
    }

    private void downloadInternal(final String url, final Bundle bundle, final AdActionCallback callback) {

        // The path is computed once and captured by the listener, so onFinished checks and deletes
        // the same file that was written.
        final String apkPath = apkPathFor(url);

        FileDownloads.download(url, apkPath, new DownloadListener() {
            @Override
            public void onStart() {
                AdLogger.debug("================> Internal downloader: start download");
                showFormattedToast(R.string.m4399ad_message_start_download, bundle.getString("appName"));
                callback.onEvent(21, bundle);
            }

            @Override
            public void onProgress(float total, float downloaded) {
            }

            @Override
            public void onFinished(int code) {

                AdLogger.debug("================> Internal downloader: download finished with code %s", code);

                pendingUrls.remove(url);

                // Unlike the external listener, code 1 also leads to the install check here, while
                // only code 0 sends the completed event.
                if (code == 0 || code == 1) {
                    if (code == 0) {
                        callback.onEvent(22, bundle);
                    }
                    // Reads the package name from the saved APK. An empty or rejected name means
                    // the file is not installed; it is deleted and a corrupted-file toast is
                    // shown, with no failure event.
                    String packageName = FileDownloads.getApkPackageName(appContext(), apkPath);
                    if (!TextUtils.isEmpty(packageName) && !ContextChecker.isInvalidPackage(packageName)) {
                        installApk(apkPath);
                    } else {
                        showToast(R.string.m4399ad_error_corrupted_apk_file);
                        FileDownloads.delete(apkPath);
                    }
                } else {
                    showToast(R.string.m4399ad_message_download_failed);
                    callback.onEvent(23, bundle);
                }
            }
        });
    }

    private void installApk(String apkPath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The intent is started from the application context, which requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = new File(apkPath);
        Uri uri;
        // Android 7.0 及以上，且当前应用的 targetSdk 不低于 24 时，通过 FileProvider 共享 apk 文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && appContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            // authority 必须与清单文件中 <provider> 的 android:authorities 值一致
            String authorities = AdManager.getInstance().getPackageName() + ".FileProvider";
            uri = FileProvider.getUriForFile(appContext(), authorities, file);
            // The read grant lets the installer open the content URI that the FileProvider hands
            // out.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            // On older systems, or when targetSdk is below 24, a plain file URI is passed to the
            // installer.
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        // If the installer cannot be started, the failure is only logged with the package,
        // targetSdk and system version, and no callback event is sent.
        try {
            appContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AdLogger.error("Install apk failed: %s, app package: %s, app targetSdkVersion: %s, system version: %s",
                    e.getMessage(), AdManager.getInstance().getPackageName(), appContext().getApplicationInfo().targetSdkVersion,
                    Build.VERSION.SDK_INT);
        }
    }

    /**
     * Both toast helpers use the application context from AdContextHolder, not the context passed
     * to startDownload.
     */
    private void showToast(int id) {
        Toast.makeText(appContext(), id, Toast.LENGTH_SHORT).show();
    }

    private void showFormattedToast(int id, String appName) {
        // getString(id, appName) places the app name into the string resource's format argument.
        Toast.makeText(appContext(), appContext().getString(id, appName), Toast.LENGTH_SHORT).show();
    }
}
