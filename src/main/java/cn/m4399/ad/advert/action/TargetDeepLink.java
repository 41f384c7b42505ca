/*
 * A click action that tries the ad's deep link first and otherwise launches the app by its package
 * name. The constructor reads both strings once from the ad's JSON, and onAction picks the path
 * each time it runs.
 */
package cn.m4399.ad.advert.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.Result;

import org.json.JSONObject;

/**
 * Opens appInfo "deepLink" when an app can take it, otherwise launches the app "package".
 */
public class TargetDeepLink extends TargetCell {
    private final String mDeepLink;
    private final String mPackageName;

    public TargetDeepLink(int type, JSONObject appInfo, int shake) {
        super(type, appInfo, shake);
        mDeepLink = appInfo.optString("deepLink");
        mPackageName = appInfo.optString("package");
    }

    @Override
    public MobileAds.Native.ActionType getActionType() {
        return MobileAds.Native.ActionType.DeepLink;
    }

    @Override
    public void onAction(Context context, AdActionCallback callback) {
        Uri uri = Uri.parse(mDeepLink);
        // The check uses the SDK's application context, so it only asks whether any activity could
        // take the link; when none can, the package name is used instead.
        if (ContextChecker.canResolve(new Intent(Intent.ACTION_VIEW, uri))) {
            viewOutside(uri);
        } else {
            // A failed launch is shown to the user as a short toast with the result's message; the
            // callback is not called on any path here.
            Result<Void> result = new AppLauncher().launchApp(context, mPackageName);
            if (!result.isSuccess()) {
                Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
