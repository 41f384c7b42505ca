package cn.m4399.ad.advert;

import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.request.RequestBuilder;

/**
 * One ad request: the ad unit, the channel (null for any), the close mode and the caller's
 * request; it turns a loaded material into the channel's ad.
 */
public abstract class AdArchetype implements AdPrototype {

    /**
     * This is protected so subclasses can read the close mode directly.
     */
    protected AdCloseMode mAdCloseMode;

    private String mAdUnitId;
    private String mChannel;
    private AdRequest mRequest;

    /**
     * Each subclass turns a loaded material into its own kind of ad.
     */
    public abstract Advert incubate(AdMaterial material);

    /**
     * The setters return this so calls can be chained. A channel left null allows any channel.
     */
    public AdArchetype withCloseMode(AdCloseMode closeMode) {
        mAdCloseMode = closeMode;
        return this;
    }

    public AdArchetype withRequest(AdRequest request) {
        mRequest = request;
        return this;
    }

    public AdArchetype withUnitId(String unitId) {
        mAdUnitId = unitId;
        return this;
    }

    public AdArchetype withChannel(String channel) {
        mChannel = channel;
        return this;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public AdCloseMode getAdCloseMode() {
        return mAdCloseMode;
    }

    /**
     * Every archetype describes a video ad, whose material and video can be fetched ahead.
     */
    public boolean preloadable() {
        // The base class always returns true.
        return true;
    }

    /**
     * Returns a new builder on every call.
     */
    public RequestBuilder transform() {
        return new RequestBuilder();
    }
}
