package cn.m4399.ad.ad1way.video;

import cn.m4399.ad.advert.material.VideoMaterial;

import org.json.JSONObject;

/**
 * A 1-way video material: its playback events carry a value.
 */
public class VideoMaterial1Way extends VideoMaterial {

    public VideoMaterial1Way(JSONObject json) {
        super(json);
    }

    /**
     * @param value the playback position or length the event is about (see the 1-way player)
     */
    public void onVideoEvent(int code, int value) {
        // The value is sent under the key "value" alongside the event code.
        report(code, "value", value);
    }
}
