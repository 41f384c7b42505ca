/*
 * Base type for what happens when a user acts on an ad. fromJson picks a concrete subclass from
 * the "actionType" code, reads the target object from "targetInfo", "appInfo" or "minigameInfo"
 * depending on that code, and then fills in button text and title. Subclasses supply
 * getActionType, onAction and inflate. The protected helpers inflate into a container, hide empty
 * text, load icons with rounded corners, and open URLs either in TargetUrlActivity or through an
 * ACTION_VIEW intent.
 */
package cn.m4399.ad.advert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.action.TargetApk;
import cn.m4399.ad.advert.action.TargetApkFlavor;
import cn.m4399.ad.advert.action.TargetDeepLink;
import cn.m4399.ad.advert.action.TargetMiniGame;
import cn.m4399.ad.advert.action.TargetUrl;
import cn.m4399.ad.advert.action.TargetUrlActivity;
import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdInflaterHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.image.BitmapLoadCallback;

import com.android.volley.toolbox.NetworkImageView;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class AdAction implements Serializable {
    /**
     * These codes are matched against the JSON "actionType"; 5 and 6 both lead to an apk target,
     * but only 6 counts in isApkType.
     */
    public static final int ACTION_VIEW_INTERNAL_WEBVIEW = 1;
    public static final int ACTION_VIEW_EXTERNAL_BROWSER = 2;
    public static final int ACTION_VIEW_DEEP_LINK_IN = 3;
    public static final int ACTION_VIEW_DEEP_LINK_OUT = 4;
    public static final int ACTION_DOWNLOAD_INSTALL = 6;
    public static final int ACTION_LAUNCH_MINI_GAME = 7;
    public static final int ACTION_REQUEST_DOWNLOAD_INSTALL = 5;

    public static final String URL_GAME_CENTER_DOWNLOAD = "http://app.example/app-wap-qd-sdk.html";

    protected final int mType;
    protected String mActionText;
    protected String mShortDesc;
    protected String mTitle;

    public AdAction(int type) {
        mType = type;
    }

    /**
     * To create the {@link AdAction} from the {@code json}.
     *
     * @param descriptor The json for the target to jump.
     * @return The action, or null if none matches
     */
    public static AdAction fromJson(JSONObject descriptor) {
        AdAction action = null;
        if (descriptor != null) {
            // Actually, we uses "actionType" to decide target to.
            int type = descriptor.optInt("actionType");
            JSONObject targetJson = descriptor.optJSONObject("targetInfo");
            switch (type) {
                case ACTION_VIEW_INTERNAL_WEBVIEW:
                case ACTION_VIEW_EXTERNAL_BROWSER:
                    if (targetJson != null) {
                        action = new TargetUrl(type, targetJson);
                    }
                    break;
                case ACTION_VIEW_DEEP_LINK_IN:
                case ACTION_VIEW_DEEP_LINK_OUT:
                    // Deep-link types read "appInfo" instead of "targetInfo", and a missing
                    // "shake" defaults to 0.
                    targetJson = descriptor.optJSONObject("appInfo");
                    if (targetJson != null) {
                        action = new TargetDeepLink(type, targetJson, descriptor.optInt(
                                "shake", 0));
                    }
                    break;
                case ACTION_DOWNLOAD_INSTALL:
                    targetJson = descriptor.optJSONObject("appInfo");
                    if (targetJson != null) {
                        action =
                                new TargetApk(targetJson, descriptor.optInt("shake",
                                        0));
                    }
                    break;
                case ACTION_LAUNCH_MINI_GAME:
                    targetJson = descriptor.optJSONObject("minigameInfo");
                    if (targetJson != null) {
                        action = new TargetMiniGame(targetJson);
                    }
                    break;
                case ACTION_REQUEST_DOWNLOAD_INSTALL:
                    targetJson = descriptor.optJSONObject("appInfo");
                    if (targetJson != null) {
                        action =
                                new TargetApkFlavor(targetJson,
                                        descriptor.optInt("shake", 0));
                    }
                    break;
                default:
                    break;
            }

            // Text fields are set only on a built action; a missing "buttonText" or "title"
            // becomes an empty string, not null.
            if (action != null) {
                action.mActionText = descriptor.optString("buttonText");
                action.mTitle = descriptor.optString("title", "");
            }
        }

        return action;
    }

    /**
     * To get the {@link MobileAds.Native.ActionType} for the ad action.
     */
    abstract public MobileAds.Native.ActionType getActionType();

    /**
     * Perform the action for the different targets.
     *
     * @param context The context
     * @param callback The callback
     */
    public abstract void onAction(Context context, AdActionCallback callback);

    /**
     * To fill the target item's view with the material in the data.
     *
     * @param parent The container of the item's view
     */
    public abstract void inflate(ViewGroup parent);

    /**
     * The base action carries no extras; the returned Bundle is always empty here.
     */
    public Bundle toBundle() {
        return new Bundle();
    }

    public String getActionText() {
        return mActionText;
    }

    /**
     * Type 5 (ACTION_REQUEST_DOWNLOAD_INSTALL) returns false even though it also builds an apk
     * target.
     */
    public boolean isApkType() {
        // Only apk type can be downloaded and installed.
        return mType == ACTION_DOWNLOAD_INSTALL;
    }

    /**
     * Falls back to mTitle, then to "": for example, mShortDesc null and mTitle "Game" gives
     * "Game", and both empty gives "".
     */
    public String getShortDesc() {
        if (!TextUtils.isEmpty(mShortDesc)) {
            return mShortDesc;
        }
        return !TextUtils.isEmpty(mTitle) ? mTitle : "";
    }

    protected final View createLayout(ViewGroup cellRoot, int layoutRes) {
        // With attachToRoot true, the layout is added to cellRoot and the inflater returns
        // cellRoot, not the inflated child.
        return AdInflaterHolder.inflater().inflate(layoutRes, cellRoot, true);
    }

    /**
     * A null view is ignored, and empty text hides the view with GONE instead of setting blank
     * text.
     */
    protected final void setConditionText(TextView textView, CharSequence text) {
        if (textView != null) {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    protected final void applyImageUrl(
            final NetworkImageView imageView, String url,
            final int radiusRes) {
        // The bitmap is rounded before super.onGetImageSuccess, so only the rounded copy reaches
        // the base callback's handling.
        imageView.setImageUrl(url, new BitmapLoadCallback() {
            @Override
            protected void onGetImageSuccess(String url, Bitmap bitmap) {
                bitmap = roundCorners(imageView, bitmap, radiusRes);
                super.onGetImageSuccess(url, bitmap);
            }
        });
    }

    /**
     * Rounds the corners of a square crop of the bitmap; radiusRes is a dimension resource id, read
     * as a pixel offset.
     */
    private Bitmap roundCorners(ImageView imageView, Bitmap bitmap, int radiusRes) {
        Bitmap output;

        // Fill the icon to a square bitmap.
        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        int squareSide;
        if (bitmap.getWidth() > bitmap.getHeight()){
            squareSide = bitmap.getHeight();
        }
        else {
            squareSide = bitmap.getWidth();
        }

        final Paint paint = new Paint();
        final Rect rectSrc = new Rect(0, 0, squareSide, squareSide);
        final RectF rectF = new RectF(rectSrc);
        // getDimensionPixelOffset truncates the dimension to whole pixels, and the value is used
        // as both corner radii.
        final float roundPx = imageView.getResources().getDimensionPixelOffset(radiusRes);

        paint.setAntiAlias(true);
        // Start from a fully transparent canvas so everything outside the rounded rect stays
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rect was already painted, so the mask
        // must be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rectSrc, rectSrc, paint);

        return output;
    }

    protected void viewInside(Context context, String url) {
        // An explicit intent to TargetUrlActivity with the URL under the
        // "cn.m4399.ad.KEY_TARGET_URL" extra; it starts from the caller's context.
        Intent intent = new Intent(context, TargetUrlActivity.class);
        intent.putExtra("cn.m4399.ad.KEY_TARGET_URL", url);
        context.startActivity(intent);
    }

    protected void viewOutside(Uri uri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the held context may not be an Activity;
            // any failure, such as no app handling the URI, is logged and shown as a toast instead
            // of thrown.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AdContextHolder.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AdLogger.info("Execute intent action failed: %s", e.getMessage());
            Toast.makeText(AdContextHolder.getContext(), R.string.m4399ad_message_exe_action_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
