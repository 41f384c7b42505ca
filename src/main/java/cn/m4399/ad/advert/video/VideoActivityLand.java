/*
 * Hosts the video player fragment in landscape. onCreate asks FragmentFactory for the fragment
 * type in AdManager's current ad entry. Any failure is reported to AdManager's listener and the
 * activity finishes. finish clears that listener and resets the shared AdManager, so failed starts
 * and normal exits both leave the manager cleared. Back presses go to the fragment first.
 */
package cn.m4399.ad.advert.video;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.component.BackPressInterceptor;
import cn.m4399.ad.support.FragmentFactory;
import cn.m4399.ad.support.AdLogger;

/**
 * The activity hosting the player fragment for playing video ad in landscape orientation.
 */
public class VideoActivityLand extends FragmentActivity {
    private AdManager adManager() {
        return AdManager.getInstance();
    }

    @Override
    public void finish() {
        // The listener is cleared only after closing; callers that report errors, as onCreate
        // does, must notify before calling finish.
        super.finish();

        // Drop the outer listener.
        adManager().setListener(null);

        adManager().reset();
    }

    @Override
    public void onBackPressed() {
        // No player fragment (it could not be created): back closes the activity.
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.m4399ad_id_activity_video_main);
        // A BackPressInterceptor fragment returning true consumes the press and keeps the activity
        // open.
        boolean intercepted = (content instanceof BackPressInterceptor)
                && ((BackPressInterceptor) content).onBackPressed();
        if (!intercepted) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.m4399ad_activity_video_main);
        try {
            // An exception while building or committing the fragment lands in the catch and is
            // reported as a general video error, not a player error.
            Fragment playerFragment = FragmentFactory.create(adManager().getAdEntry().fragmentType);

            if (playerFragment != null) {
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // once state has been saved.
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.m4399ad_id_activity_video_main, playerFragment)
                        .commitAllowingStateLoss();
                AdLogger.debug("=======> Video player activity launched");
            } else {
                // Notified before finish, because finish clears the listener this reads.
                VideoErrorNotifier.notifyError(adManager().getListener(), R.string.m4399ad_error_show_video_player);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            VideoErrorNotifier.notifyError(adManager().getListener(), R.string.m4399ad_error_video_normal);
            finish();
        }
    }
}
