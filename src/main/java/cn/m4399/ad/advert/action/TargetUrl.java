package cn.m4399.ad.advert.action;

import android.content.Context;
import android.net.Uri;

import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.api.MobileAds;

import org.json.JSONObject;

/**
 * Opens the web page of targetInfo "url": type 1 in the SDK's web view, type 2 in the browser.
 */
public class TargetUrl extends TargetCell {
    private final String mUrl;

    public TargetUrl(int type, JSONObject targetInfo) {
        // Web page targets always pass a shake value of 0.
        super(type, targetInfo, 0);
        mUrl = targetInfo.optString("url");
    }

    @Override
    public MobileAds.Native.ActionType getActionType() {
        return MobileAds.Native.ActionType.WebPage;
    }

    @Override
    public void onAction(Context context, AdActionCallback callback) {
        // Only ACTION_VIEW_INTERNAL_WEBVIEW stays in the app; every other type, not only 2, goes
        // to the browser.
        if (mType == ACTION_VIEW_INTERNAL_WEBVIEW) {
            viewInside(context, mUrl);
        } else {
            viewOutside(Uri.parse(mUrl));
        }
    }
}
