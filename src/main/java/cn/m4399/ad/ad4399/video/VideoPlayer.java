/*
 * Plays a video ad inside a fragment, either from a preloaded material or from an "instant" ad
 * that is fetched when the player opens. onCreateView reads the ad manager's current entry. A
 * bound material inflates its own view and starts playing at once, reusing a player from
 * VideoCache when one exists. An instant entry inflates the bare layout and starts playback only
 * when AdLoader returns; any other case reports an error and dismisses. A countdown VideoTimer
 * runs beside the player and is resumed, paused and finished by playback callbacks. Completion can
 * come from both the player and the timer, so flags make start and completion events report only
 * once.
 */
package cn.m4399.ad.ad4399.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.layout.ScreenLayoutCalculator;
import cn.m4399.ad.advert.material.VideoCache;
import cn.m4399.ad.advert.video.CountdownTimer;
import cn.m4399.ad.advert.video.SoundController;
import cn.m4399.ad.advert.video.VideoActivityLand;
import cn.m4399.ad.advert.video.VideoActivityPort;
import cn.m4399.ad.advert.video.VideoPlayFragment;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.component.BackPressInterceptor;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.ErrorMessages;
import cn.m4399.ad.support.transition.EasyTransitionOptions;
import cn.m4399.ad.support.transition.TransitionUtil;
import cn.m4399.ad.support.videoplay.MPlayer;
import cn.m4399.ad.support.videoplay.MPlayerException;
import cn.m4399.ad.support.videoplay.PlaybackListener;
import cn.m4399.ad.support.videoplay.Playable;
import cn.m4399.ad.support.videoplay.SurfaceDisplay;
import cn.m4399.ad.support.videoplay.VideoFrames;

public class VideoPlayer extends VideoPlayFragment implements
        PlaybackListener,
        View.OnClickListener,
        BackPressInterceptor,
        MediaPlayer.OnErrorListener {

    /**
     * Wall-clock milliseconds at the first start; the completion event uses it to derive playTime.
     */
    private long startTime;
    /**
     * Guards onPlayStarted so that the start events are reported only on the first start.
     */
    private boolean started;
    /**
     * Guards completion reporting and stops onResume from restarting a finished video.
     */
    private boolean completed;

    private ProgressBar loadIndicator;
    /**
     * Read from the ad entry; this selects the fetch-on-open path when no material is bound.
     */
    private boolean isInstantAd;

    // Player / renderer / timer
    private MPlayer player;
    /**
     * Made invisible once the last frame image covers the view.
     */
    private SurfaceView surfaceView;
    /**
     * Null until createTimer, which both play paths call before starting the player.
     */
    private VideoTimer timer;
    private SoundController soundController;

    // Intact video material
    private VideoMaterial4399 material;
    // Archetype of current ads
    private AdArchetype archetype;

    /**
     * Fetches an ad using the archetype as prototype. On success it stores the material in the
     * manager, binds views onto the existing rootView and starts playback. On failure it reports
     * the error and closes.
     */
    private void loadAd() {
        new AdLoader().withListener(new AdLoader.Listener() {
            @Override
            public void onAdLoaded(Advert ad) {
                material = ((VideoAdvert4399) ad).getMaterial();
                getAdManager().putMaterial(material);

                // Bind views
                VideoRenderer renderer = new VideoRenderer(getPlayerLayout());
                renderer.bindViews(rootView, VideoPlayer.this, material,
                        new ScreenLayoutCalculator(
                                getAdManager().getScreenSize()), archetype.getAdCloseMode());

                startInstantPlay();

                // If the fragment was already resumed, onResume ran before the material existed,
                // so playback and the timer are resumed here; the timer starts only if the player
                // is already prepared.
                if (isResumed()) {
                    player.resume();

                    if (player.isPrepared()) timer.start();
                }
            }

            @Override
            public void onAdLoadFailed(String error) {
                getVideoListener().onAdError(error);
                // Close ad
                dismissAd();
            }
        }).withPrototype(archetype).load();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        AdLogger.debug("======> Video player opened");
        // Without initialization, the error is reported and the ad dismissed, but a view from the
        // superclass is still returned.
        if (!getAdManager().isInitialized()) {
            // Context is not initialized
            getVideoListener().onAdError(getString(R.string.m4399ad_error_context_not_inited));
            dismissAd();
            // Show empty UI.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View layout;
        // bindMaterial also sets archetype and isInstantAd, so the instant branch below reads
        // values it has just filled in.
        if (bindMaterial()) {
            AdLogger.info("###### Preload ad type ######");
            // For preloaded ads the material builds the view tree itself, given the renderer, the
            // screen layout calculator and the archetype.
            rootView = material.inflate(this,
                    new VideoRenderer(getPlayerLayout()),
                    new ScreenLayoutCalculator(getAdManager().getScreenSize()),
                    archetype);
            surfaceView = (SurfaceView) findView(R.id.m4399ad_id_view_ad_content);
            startPreloadedPlay();
            layout = rootView;
        } else if (isInstantAd) {
            AdLogger.info("###### Instant ad type ######");
            rootView = inflater.inflate(getPlayerLayout(), container, false);
            surfaceView = (SurfaceView) findView(R.id.m4399ad_id_view_ad_content);
            // The player and its surface are ready before the ad arrives; startInstantPlay
            // supplies the data source later from loadAd.
            player = new MPlayer();
            player.setDisplay(new SurfaceDisplay(surfaceView));
            initLoadIndicator();
            loadAd();
            layout = rootView;
        } else {
            getVideoListener().onAdError(getString(R.string.m4399ad_error_video_data));
            dismissAd();
            layout = super.onCreateView(inflater, container, savedInstanceState);
        }
        return layout;
    }

    /**
     * Returns true only when there is an entry whose material is non-null. archetype and
     * isInstantAd are still copied from an entry that has no material, which the instant path
     * depends on.
     */
    private boolean bindMaterial() {
        AdManager.AdEntry data = getAdManager().getAdEntry();
        boolean available = false;

        if (data != null) {
            material = (VideoMaterial4399) data.material;
            archetype = data.archetype;
            isInstantAd = data.instant;
            available = material != null;
        }
        return available;
    }

    /**
     * A VideoActivityPort host gets the portrait layout, and every other host gets the landscape
     * one; the log line only reports the VideoActivityLand check.
     */
    private int getPlayerLayout() {
        FragmentActivity fragHost = getActivity();
        AdLogger.verbose("=======> use VideoActivityLand? %s", fragHost instanceof VideoActivityLand);
        return fragHost instanceof VideoActivityPort
                ? R.layout.m4399ad_ad4399_video_player_port
                : R.layout.m4399ad_ad4399_video_player_land;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both are null-checked because onPause can run before either play path has created them.
        if (player != null) player.pause();

        if (timer != null) timer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume only while the video is unfinished and no dialog is shown
        if (player != null && !completed && !isDialogShowing()) {
            player.resume();

            // An unprepared player is left to onStarted, which resumes the timer once playback
            // really begins.
            if (player.isPrepared()) {
                timer.start();
            }
        }
    }

    private void prepareView() {
        initLoadIndicator();
        showPreviewFrame();
    }

    /**
     * The timer and preview must exist before playback starts, because onStarted resumes the timer
     * and hides the preview.
     */
    private void startPreloadedPlay() {
        createTimer();
        prepareView();

        try {
            playPreloaded();
        } catch (MPlayerException e) {
            e.printStackTrace();
            AdLogger.info("Play video error: %s", e.getMessage());
            Toast.makeText(AdContextHolder.getContext(), R.string.m4399ad_error_play_video, Toast.LENGTH_SHORT)
                    .show();
            getVideoListener().onAdError(getString(R.string.m4399ad_error_play_video));
            dismissAd();
        }
    }

    /**
     * Takes a cached player for this URL if one exists, or else creates one and sets the URL as
     * its source. The display and listeners are attached either way.
     */
    private void playPreloaded() throws MPlayerException {
        soundController = new SoundController();
        String videoUrl = material.getVideoUrl();
        // Load cached video player
        player = VideoCache.take(videoUrl);

        // Or fresh new?
        if (player == null) {
            player = new MPlayer();
            player.setDataSource(videoUrl);
        }

        player.setDisplay(new SurfaceDisplay(surfaceView));
        // Listeners are set before start so that the start and completion callbacks reach this
        // fragment.
        player.setPlaybackListener(this);
        player.setOnErrorListener(this);
        player.setLooping(false);
        // Starts playing preloaded
        player.start();
    }

    private void startInstantPlay() {
        createTimer();
        prepareView();

        try {
            soundController = new SoundController();
            String videoUrl = material.getVideoUrl();
            // Start playing a new
            player.setDataSource(videoUrl);
            player.setPlaybackListener(this);
            player.setOnErrorListener(this);
            player.setLooping(false);
            // Starts playing
            player.start();
        } catch (MPlayerException e) {
            e.printStackTrace();
            Toast.makeText(AdContextHolder.getContext(), R.string.m4399ad_error_play_video, Toast.LENGTH_SHORT)
                    .show();
            getVideoListener().onAdError(getString(R.string.m4399ad_error_play_video));
            dismissAd();
        }
    }

    /**
     * Picks the message by network state, so an offline user sees the unreachable text. Returning
     * false reports the error as unhandled under the MediaPlayer contract.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int strId = ContextChecker.isNetworkAvailable() ? R.string.m4399ad_error_video_normal
                : R.string.m4399ad_error_video_unreachable;
        Toast.makeText(AdContextHolder.getContext(), strId, Toast.LENGTH_LONG).show();
        AdLogger.verbose("==========> %s, %s", what, extra);
        return false;
    }

    /**
     * Covers the surface with the video's first frame while loading; if no frame is available, the
     * layout's default stays.
     */
    private void showPreviewFrame() {
        String videoUrl = material.getVideoUrl();
        Bitmap img = VideoFrames.getFirstFrame(videoUrl);

        if (img != null) {
            ImageView previewView = (ImageView) findView(R.id.m4399ad_id_video_preview);
            previewView.setImageBitmap(img);
            previewView.setVisibility(View.VISIBLE);
        }
    }

    private void hidePreviewDelayed() {
        // The 500 ms delay keeps the preview over the surface briefly after playback starts.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                findView(R.id.m4399ad_id_video_preview)
                        .setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Swaps the surface for a still of the last frame; the surface is hidden only when such a
     * frame was obtained.
     */
    private void showLastFrame() {
        String videoUrl = material.getVideoUrl();
        Bitmap img = VideoFrames.getLastFrame(videoUrl);
        if (img != null) {
            ImageView lastFrameView = (ImageView) findView(R.id.m4399ad_id_video_preview);
            lastFrameView.setImageBitmap(img);
            lastFrameView.setVisibility(View.VISIBLE);

            surfaceView.setVisibility(View.INVISIBLE);
        }
    }

    private void showFinishedFrame() {
        findView(R.id.m4399ad_id_ad_action_container_shared).setVisibility(View.GONE);
        findView(R.id.m4399ad_id_video_finished_frame).setVisibility(View.VISIBLE);
    }

    private void initLoadIndicator() {
        this.loadIndicator = (ProgressBar) findView(R.id.m4399ad_psb_video_load_indicator);
        // Before Lollipop the spinner drawable is tinted white with SRC_IN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadIndicator.getIndeterminateDrawable()
                    .setColorFilter(ErrorMessages.getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    private void createTimer() {
        TextView timerView = (TextView) findView(R.id.m4399ad_id_tv_video_timer);
        // The duration is in milliseconds, as the completion report divides it by 1000 to get
        // seconds.
        this.timer = new VideoTimer(timerView, material.getDuration());
    }

    /**
     * Can run twice, from the timer's finish and from the player's completion. The dialog and
     * finished frame are handled each time, but the close button, event and callback fire once.
     */
    private void onPlayCompleted() {
        this.dismissDialog();

        showFinishedFrame();

        if (!completed) {
            findView(R.id.m4399ad_id_view_close_ad).setVisibility(View.VISIBLE);
            completed = true;
            // Analyze param
            Bundle props = new Bundle();
            props.putString("startTime", String.valueOf(startTime));
            props.putString("endTime", String.valueOf(System.currentTimeMillis()));
            // Example: a duration of 30000 ms gives "30", and a play from time 1000 to 31500 gives
            // a playTime of "30".
            props.putString("duration", String.valueOf(material.getDuration() / 1000));
            props.putString("playTime", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
            material.onAdEvent(37, props);

            getVideoListener().onVideoPlayCompleted();
        }
    }

    private void onPlayStarted() {
        if (!started) {
            started = true;
            material.onAdEvent(11);
            startTime = System.currentTimeMillis();

            material.onAdEvent(33);
            getVideoListener().onAdImpressed();
            getVideoListener().onVideoPlayStart();
        }
    }

    /**
     * Flips the checkbox and mutes whenever it ends up unchecked. Example: going from checked to
     * unchecked calls setMuted(true).
     */
    private void toggleSound() {
        @SuppressWarnings("all")
        CheckBox soundControl = (CheckBox) findView(R.id.m4399ad_id_check_sound_control);
        soundControl.setChecked(!soundControl.isChecked());
        soundController.setMuted(!soundControl.isChecked());
    }

    /**
     * Closing is held back only while the timer is still running and the close mode does not allow
     * an immediate close.
     */
    private boolean shouldInterceptClose() {
        return !archetype.getAdCloseMode().immediateClosable()
                && (timer != null && timer.isRunning());
    }

    // Interfaces:

    /* Click events dispatcher */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.m4399ad_id_view_close_ad) {
            if (shouldInterceptClose()) {
                showQuitDialog();
            } else {
                dismissAd();
            }
        } else if (id == R.id.m4399ad_id_btn_ad_action) {
            material.onAdAction(getActivity());
            material.onAdEvent(12);
            getVideoListener().onAdClicked();
        } else if (id == R.id.m4399ad_id_ad_action_container_shared) {
            material.onAdEvent(12);
            getVideoListener().onAdClicked();

            // The click is counted first in both cases. Apk ads with details enabled open the
            // detail page, and every other ad runs its action directly.
            if (material.getAdAction().isApkType() && material.isImpressDetails()) {
                openDetails();
            } else {
                material.onAdAction(getActivity());
            }
        } else if (id == R.id.m4399ad_id_fl_sound_control_container) {
            toggleSound();
        }
    }

    private void openDetails() {
        // Jump to detail page directly, with the action container as shared element.
        TransitionUtil.startActivity(new Intent(getActivity(), GameDetailsActivity.class),
                EasyTransitionOptions.makeTransitionOptions(
                        getActivity(), // Context
                        findView(R.id.m4399ad_id_ad_action_container_shared) // Shared element
                ));
    }

    @Override
    public void onStarted(Playable v) {
        hidePreviewDelayed();

        // The loader is hidden and the surface made transparent so the video shows through once
        // frames arrive.
        loadIndicator.setVisibility(View.GONE);
        surfaceView.setBackgroundColor(Color.TRANSPARENT);

        if (timer != null) timer.resume();

        onPlayStarted();
    }

    @Override
    public void onPaused(Playable v) {
        if (timer != null) timer.pause();
    }

    @Override
    public void onCompleted(Playable v) {
        // Completion is acted on only while the player reports being prepared.
        if (player.isPrepared()) {
            if (timer != null) timer.showFinished();
            onPlayCompleted();
            showLastFrame();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so without a material, or for a non-closable ad,
        // back does nothing.
        if (material == null || !material.isClosable()) {
            return true;
        }

        if (shouldInterceptClose()) {
            showQuitDialog();
        } else {
            // Returning false lets the host handle back and close the ad after the dismissal is
            // reported.
            getVideoListener().onAdDismissed();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.release();
        }

        // The original sound state is restored only when the checkbox is unchecked, which is the
        // muted state set by toggleSound.
        if (soundController != null && !((CheckBox) findView(R.id.m4399ad_id_check_sound_control)).isChecked()) {
            soundController.restore();
        }

        if (timer != null) timer.release();

        dismissDialog();
    }

    private class VideoTimer extends CountdownTimer {

        public VideoTimer(TextView timerView, int duration) {
            super(timerView, duration);
        }

        @Override
        public void onFinished() {
            // The countdown reaching zero also counts as completion, even if the player has not
            // called onCompleted.
            showFinished();
            onPlayCompleted();
        }
    }
}
