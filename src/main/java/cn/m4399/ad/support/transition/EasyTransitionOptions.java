package cn.m4399.ad.support.transition;

import android.app.Activity;
import android.view.View;

/**
 * The launching activity and the view that the next page grows out of.
 */
public class EasyTransitionOptions {
    final Activity activity;
    final View sharedView;

    private EasyTransitionOptions(Activity activity, View sharedView) {
        this.activity = activity;
        this.sharedView = sharedView;
    }

    /**
     * sharedView should already be laid out, because its current width and height size the start
     * rectangle of the scale-up.
     */
    public static EasyTransitionOptions makeTransitionOptions(Activity activity, View sharedView) {
        return new EasyTransitionOptions(activity, sharedView);
    }
}
