/*
 * Inflates a video ad layout and binds a video material to it. It sizes the content surface, fills
 * two action areas from the material's action, wires click listeners, and sizes and centres the
 * root view. createView inflates a fresh view and bindViews rebinds an existing one; both go
 * through bindAdViews. The one listener receives clicks from every wired view, so it must tell
 * them apart by view id.
 */
package cn.m4399.ad.ad4399.video;

import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdAction;
import cn.m4399.ad.advert.AdRenderer;
import cn.m4399.ad.advert.layout.AdLayoutCalculator;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.support.AdInflaterHolder;

class VideoRenderer extends AdRenderer {
    private final int layoutId;

    public VideoRenderer(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View createView(View.OnClickListener listener,
                           AdMaterial material,
                           AdLayoutCalculator layoutCalculator,
                           AdCloseMode closeMode) {
        // Any material that is not a VideoMaterial4399 makes this cast throw ClassCastException.
        VideoMaterial4399 innerMaterial = (VideoMaterial4399) material;
        // With a null parent the root's XML layout params are dropped, so bindAdViews must set
        // them at the end.
        View view = AdInflaterHolder.inflater().inflate(layoutId, null);
        bindAdViews(view, listener, innerMaterial, layoutCalculator, closeMode);
        return view;
    }

    public void bindViews(View view, View.OnClickListener listener, VideoMaterial4399 material, AdLayoutCalculator layoutCalculator, AdCloseMode closeMode) {
        bindAdViews(view, listener, material, layoutCalculator, closeMode);
    }

    private void bindAdViews(View view, View.OnClickListener listener, VideoMaterial4399 material, AdLayoutCalculator layoutCalculator, AdCloseMode closeMode) {
        // Size the video surface according to the calculated layout.
        AdLayoutCalculator.LayoutSpec layoutSpec = layoutCalculator.calculate(material);
        // The layout must put the content SurfaceView inside a RelativeLayout for this cast to
        // hold; its params are changed in place and apply on the next layout pass.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((SurfaceView) view
                .findViewById(R.id.m4399ad_id_view_ad_content)).getLayoutParams();
        layoutParams.width = layoutSpec.contentWidth;
        layoutParams.height = layoutSpec.contentHeight;

        AdAction adAction = material.getAdAction();

        // Put materials on the view, and them setup the listeners for these action views.
        LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.m4399ad_id_ad_action_container_shared);
        // The same action is inflated into both the info container and the finished frame, so each
        // gets its own action button and needs its own listener.
        adAction.inflate(infoContainer);
        infoContainer.setVisibility(View.VISIBLE);
        infoContainer.setOnClickListener(listener);
        infoContainer.findViewById(R.id.m4399ad_id_btn_ad_action).setOnClickListener(listener);

        ViewGroup finishedView = (ViewGroup) view.findViewById(R.id.m4399ad_id_video_finished_frame);
        adAction.inflate(finishedView);
        finishedView.findViewById(R.id.m4399ad_id_btn_ad_action).setOnClickListener(listener);

        // The close view is only made visible here; otherwise it keeps the layout's visibility,
        // yet its listener is attached either way.
        if (material.isClosable()) {
            view.findViewById(R.id.m4399ad_id_view_close_ad).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.m4399ad_id_view_close_ad).setOnClickListener(listener);
        view.findViewById(R.id.m4399ad_id_fl_sound_control_container).setOnClickListener(listener);

        // Center the whole ad view with the calculated container size.
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(layoutSpec.containerWidth, layoutSpec.containerHeight);
        parentParams.gravity = Gravity.CENTER;
        view.setLayoutParams(parentParams);
    }
}
