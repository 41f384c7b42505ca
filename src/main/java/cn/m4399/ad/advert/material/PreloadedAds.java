package cn.m4399.ad.advert.material;

import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.video.AbsVideoAd;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The materials fetched ahead, one per ad unit, with their videos in {@link VideoCache}. A
 * material is handed out as an ad while its video is ready; a played video leaves the cache.
 */
public class PreloadedAds {

    /**
     * One slot per ad unit id. A new material replaces the old one, and the map is static, shared
     * by the whole process.
     */
    private static final Map<String, AdMaterial> materials = new HashMap<>();

    /**
     * @return the ad for the archetype's unit (and channel, if it names one), or null if none is ready
     */
    public static Advert get(AdArchetype archetype) {
        AdMaterial material = materials.get(archetype.getAdUnitId());
        String channel = archetype.getChannel();
        // A null channel on the archetype matches any material. A mismatch returns null but leaves
        // the material in place.
        if (material == null || !material.isPrepared() || channel != null && !channel.equals(material.getChannel())) {
            return null;
        }
        // The material is not removed here, so a later get for the same unit can hand it out
        // again.
        return archetype.incubate(material);
    }

    /**
     * Fetches a material for the archetype's unit, keeps it, and starts fetching its video.
     */
    public static void refill(final AdArchetype archetype) {
        new MaterialRequester().requestMaterial(archetype.transform(), archetype, new ResultCallback<AdMaterial>() {
            @Override
            public void onResult(Result<AdMaterial> result) {
                if (result.isSuccess()) {
                    // The material is stored before its video is fetched, so get returns null
                    // until isPrepared holds. The cast assumes every preloaded material is a
                    // VideoMaterial.
                    materials.put(archetype.getAdUnitId(), result.getData());
                    ((VideoMaterial) result.getData()).preloadVideo();
                } else {
                    // On failure, any earlier material of the unit stays stored.
                    AdLogger.warn("Preloading ad %s failed: %s", archetype.getAdUnitId(), result.getMessage());
                }
            }
        });
    }

    public static void clear() {
        materials.clear();
        // The cached videos are dropped together with the materials.
        VideoCache.clear();
    }

    public static void preload(String unitId, AdRequest request) {
        refill(new AbsVideoAd.Prototype().withUnitId(unitId).withRequest(request));
    }
}
