package cn.m4399.ad.ad4399.video;

import cn.m4399.ad.advert.material.VideoMaterial;

import org.json.JSONObject;

/**
 * A 4399 video material with "impressDetails" (a tap on the info bar of an apk ad opens the details page).
 */
public class VideoMaterial4399 extends VideoMaterial {
    private final boolean mImpressDetails;

    public VideoMaterial4399(JSONObject json) {
        super(json);
        // This is false when the key is missing or is not a boolean.
        mImpressDetails = json.optBoolean("impressDetails");
    }

    public boolean isImpressDetails() {
        return mImpressDetails;
    }
}
