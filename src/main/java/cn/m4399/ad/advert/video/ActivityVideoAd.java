package cn.m4399.ad.advert.video;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.api.VideoAdListener;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ErrorMessages;

public abstract class ActivityVideoAd implements Advert {
    protected AdMaterial material;
    protected AdArchetype archetype;
    protected boolean loadInstantly;

    public ActivityVideoAd(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
        this.material = material;
        this.archetype = archetype;
        this.loadInstantly = loadInstantly;
    }

    @Override
    public void dismiss() {
        AdLogger.warn("Ads presented in Activity do not support such method");
    }

    /**
     * Display video ad. Support two types display: display and display after
     * loading. Start a new activity and a fragment according to its screen
     * orientation directly when display ad.
     *
     * @param context  The activity who launches this video ad.
     * @param listener The outer callbacks for interacting with ad.
     */
    @Override
    public void show(Activity context, AdListener listener) {
        AdManager manager = AdManager.getInstance();
        // The listener and material are kept on the singleton manager because the started activity
        // reads them from there, not from the intent.
        manager.setListener(listener);
        manager.prepare(material, archetype, loadInstantly, this.getFragmentClass());
        manager.setOrientation(context.getRequestedOrientation());

        Class<? extends Activity> targetActivity = getActivityClass(context);

        Intent activityIntent = new Intent(context, targetActivity);
        try {
            AdLogger.info("======> Will start Media player " + targetActivity.getName());
            context.startActivity(activityIntent);
            ((VideoAdListener) listener).onVideoPlayerCreated();
        } catch (Exception e) {
            e.printStackTrace();
            // If listener is null, this call throws out of show.
            listener.onAdError(ErrorMessages.format(R.string.m4399ad_error_show_video_player));
        }
    }

    protected abstract Class<? extends Fragment> getFragmentClass();

    protected abstract Class<? extends Activity> getActivityClass(Activity context);
}
