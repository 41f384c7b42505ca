package cn.m4399.ad.advert.action;

import android.content.Context;
import android.net.Uri;

import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.support.Result;

import org.json.JSONObject;

/**
 * Starts the mini game minigameInfo "id" in the game box; without the game box, opens the page
 * where it is downloaded.
 */
public class TargetMiniGame extends TargetCell {
    private final String mGameId;

    public TargetMiniGame(JSONObject minigameInfo) {
        // The type is always ACTION_LAUNCH_MINI_GAME and the shake value is always 0, whatever the
        // JSON holds.
        super(ACTION_LAUNCH_MINI_GAME, minigameInfo, 0);
        mGameId = minigameInfo.optString("id");
    }

    @Override
    public MobileAds.Native.ActionType getActionType() {
        return MobileAds.Native.ActionType.MiniGame;
    }

    @Override
    public void onAction(Context context, AdActionCallback callback) {
        // Any failed launch, for whatever reason, opens the download page; the failure message
        // itself is dropped.
        Result<Void> result = new AppLauncher().launchMiniGame(context, mGameId);
        if (!result.isSuccess()) {
            viewOutside(Uri.parse(URL_GAME_CENTER_DOWNLOAD));
        }
    }
}
