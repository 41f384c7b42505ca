package cn.m4399.ad.advert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.layout.AdLayoutCalculator;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;

import java.lang.ref.WeakReference;

/**
 * Controls a shown ad and reports its lifecycle to the {@link AdListener}.
 * <p>
 * After {@link #updateMaterial(AdMaterial)}, {@link #show(Activity, AdListener)} should be called
 * to show the ads in the specified {@code Activity}.
 * <p>
 * Now, if you want to close the ad, just call {@link #close()}, which tells the view
 * controller to release the held resources.
 */
public abstract class AdController implements View.OnClickListener {
    /**
     * Fixed at construction, while material is replaced by updateMaterial and cleared on close.
     */
    protected final AdArchetype archetype;

    protected AdMaterial material;
    /**
     * Held weakly so a shown ad does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    private AdListener listener;
    private boolean impressed;

    protected AdController(AdArchetype archetype, AdMaterial material) {
        this.material = material;
        this.archetype = archetype;
    }

    /**
     * Clean ad data, destroy internal instants.
     */
    public void close() {
        // Dismissal is reported before state is cleared; the listener is dropped afterwards, so a
        // second close reports nothing.
        notifyDismissed();

        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        // After close, show would throw on the null material unless updateMaterial is called
        // first.
        material = null;
    }

    /**
     * Call this method when new ad data arrived.
     *
     * @param material {@code AdMaterial} Ad material
     */
    public void updateMaterial(AdMaterial material) {
        AdLogger.debug("load ad data success: %s", material);
        this.material = material;
    }

    /**
     * Call this method when ad view is showing on screen.
     *
     * <p>The show event is reported to the material only once, the listener is notified of the
     * impression every time.</p>
     *
     * @param activity The rendering activity
     * @param listener Callbacks during the whole lifecycle of the ads
     */
    public void show(Activity activity, AdListener listener) {
        activityRef = new WeakReference<>(activity);
        this.listener = listener;

        // Event 11 is sent only on the first show of this controller, even across later
        // updateMaterial calls.
        if (!impressed) {
            material.onAdEvent(11);
            impressed = true;
        }

        // Notify ad is impressed.
        notifyImpressed();
    }

    protected final Context getContext() {
        return AdContextHolder.getContext();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.m4399ad_id_view_close_ad) {
            close();
        } else if (id == R.id.m4399ad_id_view_ad_content) {
            // Notify clicked event.
            notifyClicked();

            // Guards clicks that arrive after close has cleared the material.
            if (this.material != null) {
                this.material.onAdEvent(12);

                // activityRef is set by show; a content click before show would throw here, and
                // the referenced activity may already be gone.
                this.material.onAdAction(activityRef.get());
            }
        }
    }

    public abstract AdLayoutCalculator createAdInfo();

    /**
     * Create a lifecycle {@link AdRenderer} for the view.
     *
     * @return The renderer
     */
    protected abstract AdRenderer createRenderer();

    private void notifyImpressed() {
        AdLogger.info("***** External Ad Lifecycle callback: onAdImpressed ******");

        if (listener != null) {
            listener.onAdImpressed();
        }
    }

    private void notifyClicked() {
        AdLogger.info("***** External Ad Lifecycle callback: onAdClicked ******");

        if (listener != null) {
            listener.onAdClicked();
        }
    }

    private void notifyDismissed() {
        AdLogger.info("***** External Ad Lifecycle callback: onAdDismiss ******");

        if (listener != null) {
            listener.onAdDismissed();
            listener = null;
        }
    }

    protected final void notifyHided(boolean canceledByClose) {
        AdLogger.info("***** External Ad Lifecycle callback: onAdHided ******");

        if (listener != null) {
            listener.onAdHided(canceledByClose);
        }
    }

    protected final void notifyError(String message) {
        AdLogger.info("***** External Ad Lifecycle callback: onAdError ******");

        // The listener is dropped after an error is reported.
        if (listener != null) {
            listener.onAdError(message);
            listener = null;
        }
    }
}
