/*
 * Starts other apps on behalf of an ad action. launchApp opens an installed package through its
 * launcher intent, and launchMiniGame opens a view intent whose custom-scheme URI carries the game
 * id. Both catch exceptions themselves and return either Result.OK or a failed Result that holds a
 * string resource id.
 */
package cn.m4399.ad.advert.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.ad.R;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.Result;

/**
 * 拉起已安装的 app
 */
class AppLauncher {

    /**
     * 启动 app
     */
    Result<Void> launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, and that case returns the app-not-found result below.
        Intent intent =
                context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null != intent) {
            try {
                // Removes the package restriction from the intent, leaving the component from the
                // launcher intent to pick the activity.
                intent.setPackage(null);
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from a non-Activity context requires it.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return Result.OK;
            } catch (Exception e) {
                e.printStackTrace();
                return new Result<>(3, false, R.string.m4399ad_error_start_app);
            }
        } else {
            return new Result<>(3, false, R.string.m4399ad_error_app_not_found);
        }
    }

    Result<Void> launchMiniGame(Context context, String appId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("gamebox://commonscheme.example?route=minigame&gameid=%s", appId)));
            // Checks that some installed app handles the scheme before starting it, so a missing
            // handler returns code 21 rather than throwing.
            if (ContextChecker.canResolve(intent)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                return Result.OK;
            } else {
                return new Result<>(21, false, R.string.m4399ad_error_intent_not_supported);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Result<>(3, false, R.string.m4399ad_error_start_mini_game);
        }
    }
}
