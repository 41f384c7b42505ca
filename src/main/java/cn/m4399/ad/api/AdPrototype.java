package cn.m4399.ad.api;

/**
 * Describes the ad to load (unit id, channel, close mode); made with AbsVideoAd.Prototype.
 */
public interface AdPrototype {
}
