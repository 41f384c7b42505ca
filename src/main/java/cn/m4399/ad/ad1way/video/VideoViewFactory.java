/*
 * Builds the video ad's view from one layout resource. createView inflates it, and bindAdViews
 * sizes the video surface to the calculator's content size, fills both action areas from the
 * material's AdAction and points every clickable part at the listener passed in. One touch tracker
 * is shared by the footer and the finished-frame button. A layout may omit the shared footer, but
 * it must contain the finished frame, close view and sound control, or the lookups fail.
 */
package cn.m4399.ad.ad1way.video;

import android.annotation.SuppressLint;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdAction;
import cn.m4399.ad.advert.AdRenderer;
import cn.m4399.ad.advert.layout.AdLayoutCalculator;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.advert.material.VideoMaterial;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.support.AdInflaterHolder;

class VideoViewFactory extends AdRenderer {

    /**
     * Chosen by the caller; VideoPlayer picks it by activity orientation and video shape.
     */
    private final int layoutId;

    public VideoViewFactory(int layout) {
        layoutId = layout;
    }

    @Override
    public View createView(final View.OnClickListener materialAction,
                           AdMaterial origMaterial, AdLayoutCalculator layoutCalculator,
                           AdCloseMode closeMode) {
        VideoMaterial1Way rawMaterial = (VideoMaterial1Way) origMaterial;

        // Inflated with no parent, so the caller attaches the result (VideoPlayer keeps it as
        // rootView).
        View adView = AdInflaterHolder.inflater().inflate(layoutId, null);

        bindAdViews(adView, materialAction, rawMaterial, layoutCalculator, closeMode);
        return adView;
    }

    /**
     * Sizes the video surface from the layout calculator and wires the action,
     * close and sound views to the given click listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindAdViews(final View adView, final View.OnClickListener materialAction,
                             VideoMaterial origMaterial, AdLayoutCalculator layoutCalculator,
                             AdCloseMode closeMode) {
        VideoMaterial1Way rawMaterial = (VideoMaterial1Way) origMaterial;

        AdLayoutCalculator.LayoutSpec layoutSpec = layoutCalculator.calculate(rawMaterial);
        SurfaceView surfaceView = (SurfaceView) adView.findViewById(R.id.m4399ad_id_view_ad_content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Only the existing params object is edited; the view is not yet laid out, so the new size
        // applies when it is first measured.
        params.width = layoutSpec.contentWidth;
        params.height = layoutSpec.contentHeight;

        AdAction action = rawMaterial.getAdAction();
        View.OnTouchListener touchListener = new TouchTracker(rawMaterial, 1, surfaceView);

        // Playback layout
        LinearLayout footer = (LinearLayout) adView.findViewById(R.id.m4399ad_id_ad_action_container_shared);
        if (footer != null) {
            // The same AdAction fills both the playing footer and the finished frame, so each area
            // gets its own action view.
            action.inflate(footer);
            footer.setVisibility(View.VISIBLE);
            footer.setOnClickListener(materialAction);
            footer.setOnTouchListener(touchListener);
        }

        // Finished frame
        ViewGroup finishedFooter = (ViewGroup) adView.findViewById(R.id.m4399ad_id_video_finished_frame);
        action.inflate(finishedFooter);
        View button = finishedFooter.findViewById(R.id.m4399ad_id_btn_ad_action);
        button.setOnClickListener(materialAction);
        button.setOnTouchListener(touchListener);

        // The close view is shown at once only for closable material; otherwise VideoPlayer
        // reveals it when playback ends. Its click listener is attached either way.
        if (rawMaterial.isClosable()) {
            adView.findViewById(R.id.m4399ad_id_view_close_ad).setVisibility(View.VISIBLE);
        }
        adView.findViewById(R.id.m4399ad_id_view_close_ad).setOnClickListener(materialAction);
        adView.findViewById(R.id.m4399ad_id_fl_sound_control_container).setOnClickListener(materialAction);
    }
}
