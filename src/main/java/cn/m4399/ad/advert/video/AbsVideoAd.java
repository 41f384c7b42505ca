/*
 * Shows a video ad through a network-checked path and picks a portrait or landscape player
 * activity for it. loadAndShow checks the listener type and SDK initialization, binds the given
 * Prototype to the Ad4399 channel, then either borrows material from a preloaded ad or marks this
 * ad for instant loading. After that it takes the same path as show. That path checks that the
 * activity is alive and may ask the user to confirm over a dialog before handing off to the parent
 * show. Prototype is a chainable archetype that turns material into the matching channel's video
 * ad.
 */
package cn.m4399.ad.advert.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdFactory;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.advert.material.AdPreloader;
import cn.m4399.ad.advert.material.VideoMaterial;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdRequest;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.api.VideoAdListener;
import cn.m4399.ad.component.NetworkConfirmDialog;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;

/**
 * Abstraction for video ad. Implementations own a {@link VideoMaterial} object, and are
 * created from their {@link AdMaterial} by {@link Prototype#incubate(AdMaterial)}.
 */
public abstract class AbsVideoAd extends ActivityVideoAd {

    public AbsVideoAd(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
        super(material, archetype, loadInstantly);
    }

    @Override
    public void dismiss() {
        // The parent only logs a warning, so the real work here is dropping the material and
        // archetype references.
        super.dismiss();

        // Release the resources.
        archetype = null;
        material = null;
    }

    public VideoMaterial getMaterial() {
        // A material that is not a VideoMaterial makes this cast throw ClassCastException; a null
        // material returns null.
        return (VideoMaterial) material;
    }

    public void loadAndShow(Activity presentingController,
                            Prototype archetype, AdListener listener) {
        AdLogger.debug("======> Load and display video ad");

        // The listener type is checked first, so a wrong listener throws IllegalArgumentException
        // even when the SDK is not initialized.
        checkListener(listener);

        if (!AdManager.getInstance().isInitialized()) {
            AdLogger.debug("======> SDK not inited");
            // Returns before the archetype or material is touched.
            VideoErrorNotifier.notifyError(presentingController, listener, R.string.m4399ad_error_context_invalid);
            return;
        }

        // Replaces the archetype given to the constructor, and forces its channel to Ad4399 before
        // the preloader lookup uses it.
        this.archetype = archetype;
        this.archetype.withChannel(AdFactory.Ad4399.channel);

        // Use a preloaded ad if preloading is enabled and one is available,
        // otherwise load one instantly and then display it.
        if (AdManager.getInstance().isPreloadEnabled()) {
            // The preloaded ad is looked up by this archetype and cast to AbsVideoAd. Only its
            // material is taken over; loadInstantly keeps its current value.
            Advert preloaded = AdPreloader.getPreloadedAd(this.archetype);
            if (preloaded != null) {
                AdLogger.debug("======> Has preloaded ad, will use it");
                this.material = ((AbsVideoAd) preloaded).getMaterial();
            } else {
                AdLogger.debug("======> No preloaded ad, will load one instantly and show");
                // With no material taken over, loadInstantly=true is passed on by the parent show
                // to AdManager.prepare.
                loadInstantly = true;
            }
        } else {
            AdLogger.debug("======> Not preloadable, will load one instantly and show");
            loadInstantly = true;
        }

        // The activity must still exist and be running before showing, this is checked here.
        this.showWithNetworkCheck(presentingController, listener);
    }

    @Override
    public void show(final Activity presentingController, final AdListener listener) {
        // Unlike loadAndShow, this skips the SDK-initialized check and keeps the archetype given
        // to the constructor.
        checkListener(listener);

        this.showWithNetworkCheck(presentingController, listener);
    }

    /**
     * Check network type before displaying ad.
     *
     * @param presentingController The activity who launches this video ad.
     * @param listener             The outer callbacks for interacting with ad.
     */
    private void showWithNetworkCheck(final Activity presentingController,
                                      final AdListener listener) {
        // A dead or finishing activity gets an error callback and no dialog.
        if (!ContextChecker.isAlive(presentingController)) {
            VideoErrorNotifier.notifyError(listener, R.string.m4399ad_error_invalid_context);
        } else {
            // Confirming for showing ad at non-wifi, if need.
            if (AdManager.getInstance().needConfirmNetwork()) {
                NetworkConfirmDialog.show(presentingController, new int[]{
                        R.string.m4399ad_dialog_title_confirm_video,
                        R.string.m4399ad_action_display_ad,
                        R.string.m4399ad_action_cancel_display
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any outcome other than the positive button counts as refusal.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The qualified super call reaches ActivityVideoAd.show. A plain show
                            // would re-enter this class's override and open the confirm dialog
                            // again.
                            AbsVideoAd.super.show(presentingController, listener);
                        } else {
                            VideoErrorNotifier.notifyError(listener, R.string.m4399ad_error_denied_for_non_wifi);
                        }
                    }
                });
            } else {
                super.show(presentingController, listener);
            }
        }
    }

    private void checkListener(AdListener listener) {
        // A null listener passes this check.
        if (listener != null && !(listener instanceof VideoAdListener)) {
            AdLogger.debug("Only VideoAdListener acceptable for Rewarded video here");
            throw new IllegalArgumentException(
                    "Only VideoAdListener acceptable for Rewarded video here");
        }
    }

    @Override
    protected Class<? extends Activity> getActivityClass(Activity owner) {
        // Landscape and sensor-landscape map to VideoActivityLand. Every other value, including
        // unspecified and reverse orientations, falls back to VideoActivityPort.
        int orientation = owner.getRequestedOrientation();
        Class<? extends Activity> activityClass = VideoActivityPort.class;
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                activityClass = VideoActivityLand.class;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                activityClass = VideoActivityPort.class;
        }
        return activityClass;
    }

    public final static class Prototype extends AdArchetype {

        public Prototype() {
            // New prototypes start with VideoCloseMode(false) until withCloseMode replaces it.
            mAdCloseMode = new AdCloseMode.VideoCloseMode(false);
        }

        @Override
        public Advert incubate(AdMaterial material) {
            // The material's channel picks the factory. loadInstantly is false because the
            // material is already in hand.
            return AdFactory.fromChannel(material.getChannel())
                    .newVideoAd(material, this, false);
            // Create and deliver the video ads for different channel.
        }

        /**
         * These overrides return Prototype, so chained calls keep the subtype and can be passed to
         * loadAndShow.
         */
        @Override
        public Prototype withCloseMode(AdCloseMode closeMode) {
            super.withCloseMode(closeMode);
            return this;
        }

        @Override
        public Prototype withRequest(AdRequest request) {
            super.withRequest(request);
            return this;
        }

        @Override
        public Prototype withUnitId(String unitId) {
            super.withUnitId(unitId);
            return this;
        }
    }
}
