package cn.m4399.ad.ad1way.video;

import android.support.v4.app.Fragment;

import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.advert.video.AbsVideoAd;

/**
 * The 1-way channel's video ad, played by the 1-way {@link VideoPlayer}.
 */
public class VideoAdvert1Way extends AbsVideoAd {

    public VideoAdvert1Way(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
        super(material, archetype, loadInstantly);
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return VideoPlayer.class;
    }
}
