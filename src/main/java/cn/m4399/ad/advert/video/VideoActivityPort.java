package cn.m4399.ad.advert.video;

/**
 * The activity hosting the player fragment in portrait orientation (set in the manifest).
 */
public class VideoActivityPort extends VideoActivityLand {
}
