/*
 * Base for video player fragments: subclasses set rootView and override onPause/onResume to pause
 * and resume playback. showQuitDialog drives those two methods directly while a confirmation
 * dialog is up. getVideoListener reads AdManager's listener and substitutes a toast-only listener
 * when it is null. dismissAd reports dismissal, then finishes the hosting activity, which in
 * VideoActivityLand clears the listener and resets AdManager.
 */
package cn.m4399.ad.advert.video;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.VideoAdListener;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;

public abstract class VideoPlayFragment extends Fragment {
    protected View rootView;
    protected Dialog dialog;

    @SuppressWarnings("unchecked")
    protected final <T extends View> T findView(int id) {
        // rootView must be set before use. A wrong target type fails with ClassCastException where
        // the result is assigned.
        return (T) rootView.findViewById(id);
    }

    protected void dismissAd() {
        // The listener is called before finish, since the activity's finish may clear it from
        // AdManager.
        getVideoListener().onAdDismissed();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected final AdManager getAdManager() {
        return AdManager.getInstance();
    }

    protected final void showQuitDialog() {
        // With a dead activity no dialog appears and playback is not paused.
        if (ContextChecker.isAlive(getActivity())) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.m4399ad_dialog_quit_video_alert, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getActivity().getResources().getDimensionPixelOffset(
                            R.dimen.m4399ad_video_dialog_width),
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            dialog = new Dialog(getActivity(), R.style.m4399ad_Dialog_Alert);
            dialog.setContentView(view, params);
            dialog.show();

            // Back or an outside tap cancels the dialog and resumes playback through onResume.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VideoPlayFragment.this.onResume();
                }
            });

            // Called directly, not by the lifecycle, so the subclass pause logic runs while the
            // dialog is showing.
            onPause();

            view.findViewById(R.id.m4399ad_id_alert_sure).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAd();
                        }
                    }
            );

            view.findViewById(R.id.m4399ad_id_alert_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The field may already have been nulled by dismissDialog.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            VideoPlayFragment.this.onResume();
                        }
                    });
        }
    }

    protected final VideoAdListener getVideoListener() {
        AdListener listener = getAdManager().getListener();
        if (listener == null) {
            // A new fallback is made on each call; it only logs and shows errors as a toast.
            return new VideoAdListener() {
                @Override
                public void onAdError(String errorInfo) {
                    AdLogger.warn(
                            "Waring: No outer video listener set, maybe released");
                    Toast.makeText(AdContextHolder.getContext(),
                            errorInfo,
                            Toast.LENGTH_SHORT).show();
                }
            };
        }
        // The cast holds for listeners set through AbsVideoAd, whose checkListener rejects other
        // types.
        return (VideoAdListener) listener;
    }

    protected boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    protected final void dismissDialog() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }
        // Nulled even when not showing, so isDialogShowing and the cancel button's null check both
        // see no dialog afterwards.
        dialog = null;
    }
}
