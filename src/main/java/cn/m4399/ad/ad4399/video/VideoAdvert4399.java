/*
 * Makes the 4399 channel's video ad, which shows its material in the 4399 VideoPlayer fragment.
 */
package cn.m4399.ad.ad4399.video;

import android.support.v4.app.Fragment;

import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.advert.video.AbsVideoAd;

/**
 * The 4399 channel's video ad, played by the 4399 {@link VideoPlayer}.
 */
public class VideoAdvert4399 extends AbsVideoAd {

    public VideoAdvert4399(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
        super(material, archetype, loadInstantly);
    }

    @Override
    public VideoMaterial4399 getMaterial() {
        return (VideoMaterial4399) material;
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return VideoPlayer.class;
    }
}
