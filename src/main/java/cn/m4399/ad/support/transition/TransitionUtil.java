package cn.m4399.ad.support.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

/**
 * Page transitions: a page grows out of a view of the caller, fades its content in, and fades
 * out before it finishes.
 */
public class TransitionUtil {

    public static void fadeIn(Activity activity, int durationMs, FadeListener listener) {
        View content = activity.findViewById(android.R.id.content);
        // The content starts invisible, and the caller's listener hears when the fade to opaque
        // ends.
        content.setAlpha(0f);
        content.animate().alpha(1f).setDuration(durationMs).setListener(listener);
    }

    /**
     * Fades the content out, then finishes the activity without a window animation.
     */
    public static void fadeOut(final Activity activity, int durationMs) {
        activity.findViewById(android.R.id.content).animate().alpha(0f).setDuration(durationMs)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activity.finish();
                        // Called right after finish, this removes the window's exit animation,
                        // since the fade has already hidden the page.
                        activity.overridePendingTransition(0, 0);
                    }
                });
    }

    public static void startActivity(Intent intent, EasyTransitionOptions options) {
        View view = options.sharedView;
        // The new page scales up from the view's own bounds: offset 0,0 at the view's current
        // size. A view that has not been measured gives a zero-size start.
        ActivityCompat.startActivity(options.activity, intent, ActivityOptionsCompat
                .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
    }
}
