/*
 * Reads an app download target from appInfo and starts its download when the ad's action runs. The
 * name, icon and short description come from TargetCell, and the apk's details stay here for the
 * getters. onAction passes toBundle's keys to DownloadAction along with the caller's callback.
 */
package cn.m4399.ad.advert.action;

import android.content.Context;
import android.os.Bundle;

import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.support.serialize.SerializableJSONArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads and installs the app of appInfo: "url" (the apk), "size" (bytes), "downloads",
 * "labels", "screenshots" (image urls), "desc" (HTML) and "origin" ("ucenter": the SDK's own
 * downloader even when the caller gave one).
 */
public class TargetApk extends TargetCell {
    private final String mDownloadUrl;
    private final String mOrigin;
    private final String mLongDesc;
    private final long mSizeInByte;
    private final long mAmountDownload;
    private final ArrayList<String> mLabels = new ArrayList<>();
    private final SerializableJSONArray mScreenShots;

    public TargetApk(JSONObject appInfo, int shake) {
        this(ACTION_DOWNLOAD_INSTALL, appInfo, shake);
    }

    /**
     * The type comes from the caller, so TargetApkFlavor can reuse this parsing.
     */
    TargetApk(int type, JSONObject appInfo, int shake) {
        super(type, appInfo, shake);
        // optString and optLong give "" and 0 for a missing key, so a partial appInfo still
        // builds.
        mDownloadUrl = appInfo.optString("url");
        mOrigin = appInfo.optString("origin");
        mLongDesc = appInfo.optString("desc");
        mSizeInByte = appInfo.optLong("size");
        mAmountDownload = appInfo.optLong("downloads");
        JSONArray labels = appInfo.optJSONArray("labels");
        // A missing "labels" leaves the list empty; an entry that is not a string is read by
        // optString.
        for (int i = 0; labels != null && i < labels.length(); i++) {
            mLabels.add(labels.optString(i));
        }
        // Wrapped so the screenshots can travel with the action when it is serialized.
        mScreenShots = new SerializableJSONArray(appInfo.optJSONArray("screenshots"));
    }

    @Override
    public MobileAds.Native.ActionType getActionType() {
        return MobileAds.Native.ActionType.Download;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // DownloadAction reads these keys; "origin" decides whether the SDK's own downloader is
        // used.
        bundle.putString("KEY_BUNDLE_NORMAL_URL", mDownloadUrl);
        bundle.putString("appName", mName);
        bundle.putString("origin", mOrigin);
        return bundle;
    }

    @Override
    public void onAction(Context context, AdActionCallback callback) {
        new DownloadAction().startDownload(context, toBundle(), callback);
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getAppName() {
        return mName;
    }

    public String getLongDesc() {
        return mLongDesc;
    }

    public long getSizeInByte() {
        return mSizeInByte;
    }

    public long getAmountDownload() {
        return mAmountDownload;
    }

    public JSONArray getLabels() {
        // A new array is built on each call, so changes to it do not reach mLabels.
        return new JSONArray(mLabels);
    }

    public SerializableJSONArray getScreenShots() {
        return mScreenShots;
    }
}
