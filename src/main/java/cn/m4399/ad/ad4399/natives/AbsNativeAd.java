package cn.m4399.ad.ad4399.natives;

/**
 * Base of the native ads; its content is what a material hands on through transform().
 */
public abstract class AbsNativeAd {

    /**
     * This is a marker type with no members.
     */
    public interface NativeContent {
    }
}
