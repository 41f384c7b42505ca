package cn.m4399.ad.advert;

import android.view.View;

import cn.m4399.ad.advert.layout.AdLayoutCalculator;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdCloseMode;

/**
 * Builds the view of an ad from its material.
 */
public abstract class AdRenderer {

    /**
     * The listener, layout calculator and close mode are passed in and are not kept by the
     * renderer.
     */
    public abstract View createView(View.OnClickListener listener, AdMaterial material,
                                    AdLayoutCalculator layoutCalculator, AdCloseMode closeMode);
}
