/*
 * Loads ads for an ad unit, serving a preloaded one from PreloadedAds when there is one and
 * otherwise requesting material from the network. loadAd first refuses a repeat request for the
 * same unit within 2 seconds, using the static latestAd shared by all instances. It then checks
 * initialisation, the unit id and the network. requestAd holds the archetype and listener in
 * fields until the reply arrives and builds an Advert from the material. It delivers the Advert,
 * or dismisses it if no listener is waiting, may refill the preload cache, and reset then clears
 * the fields.
 */
package cn.m4399.ad.advert.material;

import android.text.TextUtils;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.ErrorMessages;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;

public class AdPreloader {

    /**
     * The last unit requested through loadAd and the time of that request, shared by all instances
     * so that repeats can be throttled.
     */
    private static LatestAd latestAd;

    private AdArchetype archetype;
    private AdLoader.Listener listener;

    private void requestAd() {
        new MaterialRequester().requestMaterial(archetype.transform(), archetype, new ResultCallback<AdMaterial>() {
            @Override
            public void onResult(Result<AdMaterial> result) {
                if (result.isSuccess()) {
                    // 相应成功，原型存在（一般不会为空）
                    if (null != archetype) {
                        final AdMaterial material = result.getData();
                        final String channel = archetype.getChannel();

                        // A null channel on the archetype accepts any material. Otherwise a
                        // channel mismatch fails the load and the material is never turned into an
                        // ad.
                        if (channel != null && !TextUtils.equals(channel, material.getChannel())) {
                            if (null != listener) {
                                listener.onAdLoadFailed(ErrorMessages.format(R.string.m4399ad_error_channel_not_matched));
                            }
                            // reset is called here because the early return skips the reset at the
                            // end of onResult.
                            reset();
                            return;
                        }

                        Advert advert = archetype.incubate(material);
                        if (null != listener) {
                            listener.onAdLoaded(advert);
                        } else {
                            advert.dismiss();
                        }

                        // The cache is refilled only when the archetype allows preloading and the
                        // manager has preloading enabled.
                        if (archetype.preloadable() && AdManager.getInstance().isPreloadEnabled()) {
                            // 缓存广告
                            PreloadedAds.refill(archetype);
                        }
                    }
                } else {
                    if (null != listener) {
                        // Code 103 gets a fixed no-material message in place of the server's
                        // message.
                        if (result.getCode() == 103) {
                            listener.onAdLoadFailed(ErrorMessages.format(R.string.m4399ad_error_no_ad_material));
                        } else {
                            listener.onAdLoadFailed(result.getMessage());
                        }
                    }
                }

                // Clears the fields after both success and failure, so a later load starts with no
                // leftover listener.
                reset();
            }
        });
    }

    public static void releasePreloaded() {
        PreloadedAds.clear();
    }

    public void loadAd(AdPrototype prototype, final AdLoader.Listener listener, boolean onlyPreloaded) {
        AdArchetype archetype = (AdArchetype) prototype;
        if (!canRequest(archetype.getAdUnitId())) {
            listener.onAdLoadFailed(ErrorMessages.format(R.string.m4399ad_error_request_not_cool_down));
            return;
        }

        Result<Void> checkResult = checkRequest(archetype.getAdUnitId());
        if (!checkResult.isSuccess()) {
            listener.onAdLoadFailed(checkResult.getMessage());
            return;
        }

        Advert ad = PreloadedAds.get(archetype);
        // latestAd is set only after both checks pass, even when a cached ad is served, so the
        // 2-second window starts from this call.
        latestAd = new LatestAd(archetype.getAdUnitId());

        AdLogger.info("=========> Having valid Preloaded ad %s? %s", archetype.getAdUnitId(), ad != null);

        if (null != ad) {
            listener.onAdLoaded(ad);
        } else if (!onlyPreloaded) {
            this.listener = listener;
            this.archetype = archetype;
            requestAd();
        } else {
            listener.onAdLoadFailed(ErrorMessages.format(R.string.m4399ad_error_no_preloaded_ad));
        }
    }

    private Result<Void> checkRequest(String adUnitId) {
        if (!AdManager.getInstance().isInitialized()) {
            return new Result<>(16, false, R.string.m4399ad_error_not_initialed);
        } else if (TextUtils.isEmpty(adUnitId)) {
            return new Result<>(15, false, R.string.m4399ad_error_ad_unit_null);
        } else if (!ContextChecker.isNetworkAvailable())
            return new Result<>(199, false, R.string.m4399ad_error_no_network);

        return Result.OK;
    }

    /**
     * Works like loadAd with onlyPreloaded false, but skips the 2-second throttle and does not
     * update latestAd.
     */
    public void loadPreloadedAd(AdPrototype prototype, final AdLoader.Listener listener) {
        AdArchetype archetype = (AdArchetype) prototype;
        Result<Void> checkRequest = checkRequest(archetype.getAdUnitId());
        if (!checkRequest.isSuccess()) {
            listener.onAdLoadFailed(checkRequest.getMessage());
            return;
        }

        Advert ad = PreloadedAds.get(archetype);

        AdLogger.info("=========> Having valid Preloaded ad %s? %s", archetype.getAdUnitId(), ad != null);

        if (null != ad) {
            listener.onAdLoaded(ad);
        } else {
            this.listener = listener;
            this.archetype = archetype;
            requestAd();
        }
    }

    public static Advert getPreloadedAd(AdArchetype archetype) {
        return PreloadedAds.get(archetype);
    }

    public static void preloadAd(String unitId, AdRequest request) {
        PreloadedAds.preload(unitId, request);
    }

    /**
     * For example, a call for unit "u1" at 10000 ms after one for "u1" at 9000 ms gives 1000 <
     * 2000 and is refused. A different unit id, or 2000 ms or more since the last call, is
     * allowed.
     */
    private boolean canRequest(String adUnitId) {
        return latestAd == null || !latestAd.adUnitId.equals(adUnitId)
                || System.currentTimeMillis() - latestAd.requestedAt >= 1000 * 2;
    }

    public void reset() {
        // 清空相关状态
        this.archetype = null;
        this.listener = null;
    }

    private static final class LatestAd {

        private final String adUnitId;
        private final long requestedAt;

        LatestAd(String adUnitId) {
            this.adUnitId = adUnitId;
            this.requestedAt = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            // Shows the time elapsed since the request, not the request timestamp itself.
            return "LatestAd{" +
                    "mLatestAdUnitId='" + adUnitId + '\'' +
                    ", mLatestRequestAt=" + (System.currentTimeMillis() - requestedAt) +
                    '}';
        }
    }
}
