/*
 * Shows a detail page for the app promoted by the current video ad, read from the ad manager's
 * current entry. onCreate sets a translucent window and the layout, then fades in. The close and
 * action buttons and all detail views are bound only when that fade-in animation ends. Up to five
 * screenshot thumbnails each open a full-screen ViewPager gallery at their own index. The gallery
 * is built on first open and shares the screenShots array with its adapter and page indicator.
 * Back, or the close button, hides an open gallery first, and otherwise fades the page out.
 */
package cn.m4399.ad.ad4399.video;

import android.animation.Animator;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.action.TargetApk;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdInflaterHolder;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.ErrorMessages;
import cn.m4399.ad.support.serialize.SerializableJSONArray;
import cn.m4399.ad.support.transition.FadeListener;
import cn.m4399.ad.support.transition.TransitionUtil;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;

public class GameDetailsActivity extends FragmentActivity {
    /**
     * Taken from the ad manager's current entry in onCreate; bindAdDetails casts its action to
     * TargetApk, so this page needs an apk-type action.
     */
    private VideoMaterial4399 videoMaterial;

    /**
     * Set in bindAdDetails and then read by the thumbnails, the gallery adapter and the page
     * indicator; none of those exist before binding, since the gallery opens only from a thumbnail
     * click.
     */
    private SerializableJSONArray screenShots;
    /**
     * Stays null until the first openGallery; hideGallery runs only once the gallery frame is
     * visible, which happens only after this is set.
     */
    private ViewPager screenshotGallery;

    private int getDimenPixelSize(int res) {
        return ErrorMessages.getResources().getDimensionPixelSize(res);
    }

    /**
     * Inflated with no parent, so the resource's own root layout params are dropped; callers pass
     * their own LayoutParams when adding the view.
     */
    private View inflateView(int res) {
        return AdInflaterHolder.inflater().inflate(res, null, false);
    }

    /**
     * Picks the thumbnail size by orientation and gives every shown thumbnail a right margin
     * except the last. With 8 screenshots, min(8, 5) - 1 = 4, so positions 0 to 3 get the margin;
     * with 3 screenshots only 0 and 1 do.
     */
    private LinearLayout.LayoutParams createScreenshotParams(int position) {
        int edgeWidth, edgeHeight;
        if (ContextChecker.isLandscape(this)) {
            edgeWidth = getDimenPixelSize(R.dimen.m4399ad_iv_target_screenshot_w_landscape);
            edgeHeight = getDimenPixelSize(R.dimen.m4399ad_iv_target_screenshot_h_landscape);
        } else {
            edgeWidth = getDimenPixelSize(R.dimen.m4399ad_iv_target_screenshot_w_portrait);
            edgeHeight = getDimenPixelSize(R.dimen.m4399ad_iv_target_screenshot_h_portrait);
        }
        // Not the last one
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(edgeWidth, edgeHeight);
        // At most five are shown, so the fifth is the last one with more than five screenshots.
        if (position != Math.min(screenShots.length(), 5) - 1) {
            params.rightMargin = getDimenPixelSize(R.dimen.m4399ad_iv_target_screenshot_margin);
        }
        return params;
    }

    /**
     * Hides the content and close button before the 150 ms fade, so only the background is left
     * while TransitionUtil runs the fade-out.
     */
    private void fadeOutAndFinish() {
        findViewById(R.id.m4399ad_id_ll_detail_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.m4399ad_id_close_page_or_dialog).setVisibility(View.INVISIBLE);
        // Fade out
        TransitionUtil.fadeOut(this, 150);
    }

    private void bindActionButton() {
        // Set close action
        findViewById(R.id.m4399ad_id_close_page_or_dialog).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through onBackPressed, so while the gallery is open the close
                        // button hides the gallery instead of leaving the page.
                        onBackPressed();
                    }
                });

        // Set action
        ((Button)findViewById(R.id.m4399ad_id_btn_ad_action)).setText(videoMaterial.getAdAction()
                .getActionText());
        findViewById(R.id.m4399ad_id_btn_ad_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad action itself is left to the material, with this activity passed as the
                // context.
                videoMaterial.onAdAction(GameDetailsActivity.this);
            }
        });
    }

    /**
     * Below 10000 the raw count goes to the first format; from 10000 up it is given in units of
     * ten thousand. Example: 8500 is passed as 8500, while 123456 is passed as 12.3456, and the
     * format string decides the rounding.
     */
    private String formatDownloadAmount(long v) {
        String amount;
        if (v < 10000) {
            amount = getString(R.string.m4399ad_fmt_target_download_amount_1, v);
        } else {
            // Floating division keeps the fraction; integer division would turn 15000 into 1
            // instead of 1.5.
            double u = v / 10000.0;
            amount = getString(R.string.m4399ad_fmt_target_download_amount_10k, u);
        }
        return amount;
    }

    private void bindAdDetails() {
        // Throws ClassCastException if the action is not a TargetApk. In VideoPlayer, openDetails
        // is reached only when isApkType() holds, but nothing here checks the type.
        TargetApk adAction = (TargetApk)videoMaterial.getAdAction();
        screenShots = adAction.getScreenShots();

        // Set icon
        NetworkImageView imageIcon = (NetworkImageView)findViewById(R.id.m4399ad_id_iv_target_icon);
        imageIcon.setImageUrl(adAction.getIconUrl(), AdContextHolder.getImageLoader());

        // Set name
        TextView targetName = (TextView)findViewById(R.id.m4399ad_id_tv_target_name);
        targetName.setText(adAction.getAppName());

        // Set desc
        TextView targetDesc = (TextView)findViewById(R.id.m4399ad_id_tv_target_desc);
        targetDesc.setText(adAction.getLongDesc());

        // Set apk size
        TextView apkSize = (TextView)findViewById(R.id.m4399ad_id_tv_target_apk_size);
        // Multiplying by 1.0f forces float division. Example: 15728640 bytes / 1048576 = 15.0.
        float sizeM = 1.0f * adAction.getSizeInByte() / (1024 * 1024);
        apkSize.setText(getString(R.string.m4399ad_fmt_target_apk_size, sizeM));

        // Set download amount
        TextView apkDownloadAmount = (TextView)(findViewById(R.id.m4399ad_id_tv_target_download_amount));
        String amount = formatDownloadAmount(adAction.getAmountDownload());
        apkDownloadAmount.setText(amount);

        // Add labels
        JSONArray labels = adAction.getLabels();
        LinearLayout labelContainer = (LinearLayout)findViewById(R.id.m4399ad_id_ll_target_labels_container);
        // Each label gets a newly inflated TextView with wrap-content size and a right margin. The
        // views are appended to whatever the container already holds.
        for (int i = 0; i < labels.length(); ++i) {
            String label = labels.optString(i);
            TextView textView = (TextView)inflateView(R.layout.m4399ad_tv_target_label);
            textView.setText(label);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = getDimenPixelSize(R.dimen.m4399ad_iv_target_label_margin);
            labelContainer.addView(textView, layoutParams);
        }

        // Add screenshots
        LinearLayout screenshotContainer = (LinearLayout)findViewById(R.id.m4399ad_id_ll_target_screenshot_container);
        // With no screenshots the row is hidden, so no thumbnail can open an empty gallery.
        if (screenShots.length() == 0) {
            screenshotContainer.setVisibility(View.GONE);
        } else {
            // Only the first five get thumbnails, but the gallery adapter pages through every
            // screenshot.
            for (int i = 0; i < screenShots.length() && i < 5; ++i) {
                // Copied into a final local so that each listener opens its own index rather than
                // the loop's last value.
                final int position = i;

                String url = screenShots.optString(i);
                NetworkImageView screenshot = (NetworkImageView)inflateView(R.layout.m4399ad_iv_target_screenshot_thumbnail);
                screenshot.setImageUrl(url, AdContextHolder.getImageLoader());

                screenshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGallery(position);
                    }
                });
                screenshotContainer.addView(screenshot, createScreenshotParams(i));
            }
        }

        // Add all descs
        TextView detailTitle = (TextView)findViewById(R.id.m4399ad_id_tv_target_desc_title);
        detailTitle.setText(R.string.m4399ad_target_desc_title);
        TextView detailContent = (TextView)findViewById(R.id.m4399ad_id_tv_target_desc);
        // This is the same view that was given plain text above; it is now overwritten with the
        // HTML-rendered description.
        detailContent.setText(Html.fromHtml(adAction.getLongDesc()));

        // Show ad action button
        findViewById(R.id.m4399ad_id_btn_ad_action).setVisibility(View.VISIBLE);
    }

    /**
     * The gallery frame's visibility is the only record of whether the gallery is open.
     */
    private boolean isGalleryShown() {
        return findViewById(R.id.m4399ad_id_fl_target_screenshot_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Shown as one-based. Example: page 0 of 7 screenshots passes 1 and 7 to the format.
     */
    private void updateGalleryIndicator(int position) {
        ((TextView)findViewById(R.id.m4399ad_id_target_screenshot_indicator)).setText(
                getString(R.string.m4399ad_fmt_target_gallery_indicator, position + 1, screenShots.length()));
    }

    private void showGalleryPage(int position) {
        findViewById(R.id.m4399ad_id_fl_target_screenshot_container).setVisibility(View.VISIBLE);
        // Jump to the page without smooth scrolling
        screenshotGallery.setCurrentItem(position, false);
        // The fade-in replays on every open, including reopening at a different index.
        screenshotGallery.startAnimation(AnimationUtils.loadAnimation(AdContextHolder.getContext(), R.anim.m4399ad_anim_fade_in));
        updateGalleryIndicator(position);
    }

    private void hideGallery() {
        findViewById(R.id.m4399ad_id_fl_target_screenshot_container).setVisibility(View.GONE);
        screenshotGallery.startAnimation(
                AnimationUtils.loadAnimation(AdContextHolder.getContext(), R.anim.m4399ad_anim_fade_out));
    }

    /**
     * Creates the pager, adapter and page listener once; later opens only jump to the requested
     * page.
     */
    private void openGallery(int position) {
        if (screenshotGallery == null) {
            screenshotGallery = (ViewPager)findViewById(R.id.m4399ad_id_target_screenshot_gallery);
            GalleryAdapter galleryAdapter = new GalleryAdapter();
            screenshotGallery.setAdapter(galleryAdapter);

            // Keeps the indicator in step when the user swipes between pages.
            screenshotGallery.setOnPageChangeListener(new ScreenshotPageListener());
        }
        showGalleryPage(position);
    }

    @Override
    public void onBackPressed() {
        // An open gallery takes the back press first, so one back closes the gallery and a second
        // back leaves the page.
        if (isGalleryShown()) {
            hideGallery();
        } else {
            fadeOutAndFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the window a format with transparency, so the content behind this page can show
        // while it fades.
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        setContentView(R.layout.m4399ad_activity_target_details);

        // Current video material
        videoMaterial = (VideoMaterial4399)AdManager.getInstance().getAdEntry().material;
        // Fade in view.
        TransitionUtil.fadeIn(this, 200, new FadeListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Binding waits for the end of the fade-in, so the views are filled only after the
                // transition has finished.
                bindActionButton();
                bindAdDetails();
            }
        });
    }

    /**
     * ScreenShots Gallery
     */
    private class ScreenshotPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Called for swipes and also for programmatic jumps that change the page.
            updateGalleryIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Do nothing
        }
    }

    /**
     * One page per screenshot, so getCount can exceed the five thumbnails.
     */
    private class GalleryAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is inflated fresh and loads its image by URL; tapping a page closes the
            // gallery.
            NetworkImageView overallScreenshotImage = (NetworkImageView)inflateView(R.layout.m4399ad_iv_target_screenshot_overall);

            overallScreenshotImage.setImageUrl(screenShots.optString(position), AdContextHolder.getImageLoader());

            overallScreenshotImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideGallery();
                }
             });
            // The same view is added and returned, which lets isViewFromObject match by identity
            // and destroyItem remove it.
            container.addView(overallScreenshotImage);
            return overallScreenshotImage;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return screenShots.length();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
