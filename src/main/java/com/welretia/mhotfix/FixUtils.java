/*
 * Helpers for the hot fix. They derive file names from URLs, place downloaded files under
 * files/download, keep the private prefs that map a fix state to its verified patch file, and
 * compare the app's signing certificate with the configured SHA-256.
 */
package com.welretia.mhotfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.welretia.mdownload.Downloader;
import com.welretia.sdk.WelretiaSDK;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

final class FixUtils {

    /** 修复状态：Fix_All（全渠道）/ Fix_Single（单渠道）-> 下载目录中已验证补丁的文件名 */
    static final String PREFS = "welretia_fix";

    private FixUtils() {
    }

    static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /** 记录该状态对应类型的已验证补丁（Fix_All：version，Fix_Single：channel） */
    static void saveFixState(Context context, String state) {
        // Any state other than "Fix_All" is treated as "channel".
        String type = "Fix_All".equals(state) ? "version" : "channel";
        Map<String, String> fixTypes = FixManager.getInstance().fixTypes;
        for (String name : fixTypes.keySet()) {
            // For each name whose type matches, the downloaded file's MD5 is checked against the
            // value stored under type + "_MD5", for example "version_MD5". Every name of a type is
            // checked against that one value.
            if (type.equals(fixTypes.get(name)) && Downloader.checkMd5(
                    downloadedFile(context, name).getPath(), fixTypes.get(type + "_MD5"))) {
                // commit writes synchronously. If several names pass, the last one checked
                // overwrites the earlier ones.
                prefs(context).edit().putString(state, name).commit();
            }
        }
    }

    /** 宿主的Downloader存放文件的位置 */
    static File downloadedFile(Context context, String name) {
        // For example, name "fix.apk" gives <filesDir>/download/fix.apk.
        return new File(new File(context.getFilesDir(), "download"), name);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 应用签名证书的SHA-256等于SDKParams的FixSignatureSha256（十六进制）时签名有效 */
    static boolean isSignatureValid(Context context) {
        String expected = WelretiaSDK.getInstance().getSDKParams().getString("FixSignatureSha256");
        try {
            Signature signature = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            // "%064x" pads to 64 hex digits, so leading zero bytes keep their digits; the
            // comparison ignores case and is false when the parameter is null.
            return String.format("%064x", new BigInteger(1, digest)).equalsIgnoreCase(expected);
        } catch (Exception e) {
            // A failure to read the signature counts as invalid.
            FixLogger.error("无法获取签名:" + e);
            return false;
        }
    }
}
