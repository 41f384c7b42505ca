package cn.m4399.ad.ad1way.video;

import cn.m4399.ad.advert.material.VideoMaterial;

import org.json.JSONObject;

/**
 * A 1-way video material: "video" {"url","duration" (ms),"width","height","closable"}. Its
 * playback events carry a value.
 */
public class VideoMaterial1Way extends VideoMaterial {

    public VideoMaterial1Way(JSONObject json) {
        super(json);
        JSONObject video = json.optJSONObject("video");
        mVideoUrl = video.optString("url");
        mDuration = video.optInt("duration");
        mVideoWidth = video.optInt("width");
        mVideoHeight = video.optInt("height");
        mCloseable = video.optBoolean("closable");
    }

    /**
     * @param value the playback position or length the event is about (see the 1-way player)
     */
    public void onVideoEvent(int code, int value) {
        report(code, "value", value);
    }
}
