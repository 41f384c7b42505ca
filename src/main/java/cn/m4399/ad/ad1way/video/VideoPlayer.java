/*
 * Plays a one-way video ad inside a fragment. onCreateView binds the current ad entry's material
 * and archetype and inflates the layout through VideoViewFactory. startPlayback then creates the
 * countdown timer, shows a first-frame preview and starts an MPlayer, either taken from VideoCache
 * or newly created for the video URL. Player callbacks (onStarted, onCompleted, onPaused, onError)
 * drive the preview, loading indicator and timer, and the started and finished flags make the
 * start and end reports fire once each. Clicks, back presses and lifecycle pauses read the same
 * fields, so material, archetype and the views must be bound before any of them runs.
 */
package cn.m4399.ad.ad1way.video;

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
import cn.m4399.ad.advert.video.SoundController;
import cn.m4399.ad.advert.video.VideoActivityLand;
import cn.m4399.ad.advert.video.VideoActivityPort;
import cn.m4399.ad.advert.video.CountdownTimer;
import cn.m4399.ad.advert.video.VideoPlayFragment;
import cn.m4399.ad.component.BackPressInterceptor;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ContextChecker;
import cn.m4399.ad.support.ErrorMessages;
import cn.m4399.ad.support.videoplay.MPlayer;
import cn.m4399.ad.support.videoplay.MPlayerException;
import cn.m4399.ad.support.videoplay.Playable;
import cn.m4399.ad.support.videoplay.PlaybackListener;
import cn.m4399.ad.support.videoplay.SurfaceDisplay;
import cn.m4399.ad.support.videoplay.VideoFrames;

/**
 * Acts as its own playback, click, back-press and media error listener, so every callback shares
 * the fields below.
 */
public class VideoPlayer extends VideoPlayFragment implements PlaybackListener, View.OnClickListener, BackPressInterceptor,
        MediaPlayer.OnErrorListener {

    private SurfaceView surfaceView;

    private ProgressBar loadIndicator;
    private CountdownTimer timer;
    /**
     * Set on the first pass through onPlayEnded; onResume checks it so a finished video is not
     * resumed.
     */
    private boolean finished;
    /**
     * Guards onPlayBegan so the start events and listener calls happen once, even when onStarted
     * fires again after a pause and resume.
     */
    private boolean started;
    private SoundController soundController;
    private MPlayer player;
    private VideoMaterial1Way material;
    private AdArchetype archetype;

    /**
     * Closing is held back only when the archetype's close mode is not immediately closable and
     * the countdown is still running; a null timer means there is nothing to wait for.
     */
    private boolean shouldInterceptClose() {
        return !archetype.getAdCloseMode().immediateClosable() && (timer != null && timer.isRunning());
    }

    private void prepareViews() {
        setupLoadIndicator();
        showPreview();
    }

    /**
     * A portrait activity gets the overlay layout for a taller-than-wide video (720x1280 gives
     * overlay, 1280x720 gives embed); any other activity gets the landscape layout.
     */
    private int getLayoutId() {
        FragmentActivity activity = getActivity();
        AdLogger.verbose("=======> use VideoActivityLand? %s", activity instanceof VideoActivityLand);
        if (activity instanceof VideoActivityPort) {
            return material.getVideoHeight() > material.getVideoWidth() ?
                           R.layout.m4399ad_1way_video_player_port_overlay :
                           R.layout.m4399ad_1way_video_player_port_embed;
        } else {
            return R.layout.m4399ad_1way_video_player_land;
        }
    }

    private void hidePreviewLater() {
        // The 500 ms delay keeps the first-frame image on top for a moment after playback starts;
        // posting on rootView runs the hide on the UI thread.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                findView(R.id.m4399ad_id_video_preview).setVisibility(View.GONE);
            }
        }, 500L);
    }

    private void createTimer() {
        TextView countdownView = (TextView) findView(R.id.m4399ad_id_tv_video_timer);
        // The duration is in milliseconds, as onTick divides the same value by 1000 to get
        // seconds.
        timer = new PlaybackTimer(countdownView, material.getDuration());
    }

    /**
     * Returns false when there is no entry or the entry has no material; archetype is still
     * assigned whenever the entry exists.
     */
    private boolean bindMaterial() {
        AdManager.AdEntry adSpecs = getAdManager().getAdEntry();
        if (adSpecs != null) {
            material = (VideoMaterial1Way) adSpecs.material;
            archetype = adSpecs.archetype;
            return material != null;
        }
        return false;
    }

    private class PlaybackTimer extends CountdownTimer {

        public PlaybackTimer(TextView timerView, int duration) {
            super(timerView, duration);
        }

        @Override
        public void onFinished() {
            showFinished();
            onPlayEnded();
        }

        @Override
        protected void onTick(int elapsedSeconds) {
            // Worked example: a 20000 ms video gives 20 seconds, so events 34, 35 and 36 fire at
            // elapsed seconds 5, 10 and 15; for 10 seconds, integer division gives 2, 5 and 7.
            int totalSeconds = material.getDuration() / 1000;
            int quartileSecond = totalSeconds / 4;
            // For videos shorter than 4 seconds, quartileSecond is 0, so the first-quarter event
            // fires only if a tick reports second 0.
            if (quartileSecond == elapsedSeconds) {
                material.onVideoEvent(34, quartileSecond);
            }
            quartileSecond = totalSeconds / 2;
            if (quartileSecond == elapsedSeconds) {
                material.onVideoEvent(35, quartileSecond);
            }
            quartileSecond = totalSeconds * 3 / 4;
            if (quartileSecond == elapsedSeconds) {
                material.onVideoEvent(36, quartileSecond);
            }
        }
    }

    private void showPreview() {
        // The preview covers the surface until the first frame renders; if no frame comes back,
        // the preview stays as the layout left it.
        Bitmap thumb = VideoFrames.getFirstFrame(material.getVideoUrl());
        if (thumb != null) {
            ImageView preview = (ImageView) findView(R.id.m4399ad_id_video_preview);
            preview.setImageBitmap(thumb);
            preview.setVisibility(View.VISIBLE);
        }
    }

    private void showSurfaceCover() {
        // After completion, the last frame is shown at the surface's measured size and the surface
        // is hidden, so the ad ends on a still image.
        Bitmap thumb = VideoFrames.getLastFrame(material.getVideoUrl());
        if (thumb != null) {
            ImageView preview = (ImageView) findView(R.id.m4399ad_id_video_preview);
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            params.width = surfaceView.getMeasuredWidth();
            params.height = surfaceView.getMeasuredHeight();
            preview.setLayoutParams(params);
            preview.setImageBitmap(thumb);
            preview.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reached from both the timer's onFinished and the player's onCompleted. The dialog dismissal
     * and finished frame run on every call, but revealing the close view, event 37 and the
     * completion callback happen only on the first.
     */
    private void onPlayEnded() {
        dismissDialog();
        showFinishedFrame();

        if (!finished) {
            finished = true;
            findView(R.id.m4399ad_id_view_close_ad).setVisibility(View.VISIBLE);
            material.onVideoEvent(37, material.getDuration());
            getVideoListener().onVideoPlayCompleted();
        }
    }

    private void onPlayBegan() {
        if (!started) {
            started = true;
            material.onVideoEvent(31, 0);
            material.onVideoEvent(33, 0);
            getVideoListener().onAdImpressed();
            getVideoListener().onVideoPlayStart();
        }
    }

    private void startPlayback() {
        // The timer must exist before playVideo, because onStarted resumes it. On MPlayerException
        // the user sees a toast, the listener gets an error and the ad is dismissed.
        createTimer();
        prepareViews();
        try {
            playVideo();
        } catch (MPlayerException error) {
            error.printStackTrace();

            AdLogger.info("Play video error: %s", error.getMessage());
            Toast.makeText(AdContextHolder.getContext(), R.string.m4399ad_error_play_video, Toast.LENGTH_SHORT).show();
            getVideoListener().onAdError(getString(R.string.m4399ad_error_play_video));
            dismissAd();
        }
    }

    private void showFinishedFrame() {
        // Not every layout has the shared action container, hence the null check.
        View playbackPausedFrame = findView(R.id.m4399ad_id_ad_action_container_shared);
        if (playbackPausedFrame != null) {
            playbackPausedFrame.setVisibility(View.GONE);
        }
        findView(R.id.m4399ad_id_video_finished_frame).setVisibility(View.VISIBLE);
    }

    private void setupLoadIndicator() {
        loadIndicator = (ProgressBar) findView(R.id.m4399ad_psb_video_load_indicator);
        // Below Lollipop, the spinner's drawable is tinted white with a SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadIndicator.getIndeterminateDrawable()
                         .setColorFilter(ErrorMessages.getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    private void playVideo() throws MPlayerException {
        soundController = new SoundController();
        String videoPath = material.getVideoUrl();
        // A cached player already carries its data source; only a newly created player needs
        // setDataSource.
        MPlayer cachedPlayer = VideoCache.take(videoPath);
        if (cachedPlayer != null) {
            player = cachedPlayer;
        } else {
            player = new MPlayer();
            player.setDataSource(videoPath);
        }

        // Display and listeners are attached before start so that the earliest callbacks reach
        // this fragment; event 11 is reported after start returns.
        player.setDisplay(new SurfaceDisplay(surfaceView));
        player.setPlaybackListener(this);
        player.setOnErrorListener(this);
        player.setLooping(false);
        player.start();

        material.onAdEvent(11);
    }

    /**
     * A checked box means sound is on. Clicking a checked box unchecks it, mutes and reports 39;
     * clicking an unchecked box checks it, unmutes and reports 38.
     */
    private void toggleSound() {
        CheckBox soundControl = (CheckBox) findView(R.id.m4399ad_id_check_sound_control);
        boolean muted = soundControl.isChecked();
        soundControl.setChecked(!muted);
        soundController.setMuted(muted);
        material.onAdEvent(muted ? 39 : 38);
    }

    @Override
    public void onStarted(Playable state) {
        // Playback has begun, so the spinner goes, the surface background is cleared so frames
        // show through, and the timer resumes.
        hidePreviewLater();
        loadIndicator.setVisibility(View.GONE);
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        if (timer != null) {
            timer.resume();
        }
        onPlayBegan();
    }

    @Override
    protected void dismissAd() {
        // Adds event 13 to the shared dismissal; onCreateView's failure paths call super.dismissAd
        // directly because material may not be bound there.
        super.dismissAd();
        material.onAdEvent(13);
    }

    @Override
    public void onClick(View v) {
        // While the countdown blocks closing, the close view asks for confirmation. Both action
        // views open the material's action and report a click.
        int id = v.getId();
        if (id == R.id.m4399ad_id_view_close_ad) {
            if (shouldInterceptClose()) {
                showQuitDialog();
            } else {
                dismissAd();
            }
        } else if (id == R.id.m4399ad_id_btn_ad_action || id == R.id.m4399ad_id_ad_action_container_shared) {
            material.onAdAction(getActivity());
            getVideoListener().onAdClicked();
        } else if (id == R.id.m4399ad_id_fl_sound_control_container) {
            toggleSound();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        AdLogger.debug("======> Video player opened");

        // Each failure path reports an error, dismisses and returns the superclass view without
        // starting playback.
        if (!getAdManager().isInitialized()) {
            getVideoListener().onAdError(getString(R.string.m4399ad_error_context_not_inited));
            super.dismissAd();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        if (!bindMaterial()) {
            getVideoListener().onAdError(getString(R.string.m4399ad_error_video_data));
            if (material != null) {
                material.onVideoEvent(32, 0);
            }
            super.dismissAd();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        AdLogger.info("###### Preload ad type ######");
        ScreenLayoutCalculator layoutCalculator = new ScreenLayoutCalculator(getAdManager().getScreenSize());
        rootView = material.inflate(this,
                                    new VideoViewFactory(getLayoutId()),
                                    layoutCalculator, archetype);
        // The surface must be looked up before startPlayback, which hands it to SurfaceDisplay.
        surfaceView = (SurfaceView) findView(R.id.m4399ad_id_view_ad_content);
        startPlayback();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player. Sound is restored only when the sound box is unchecked, meaning the
        // ad had muted it. The timer is released and any dialog closed.
        if (player != null) {
            player.release();
        }
        if (soundController != null && !((CheckBox) findView(R.id.m4399ad_id_check_sound_control)).isChecked()) {
            soundController.restore();
        }
        if (timer != null) {
            timer.release();
        }
        dismissDialog();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // The toast text depends on whether the network is reachable, and event 32 carries the
        // current position. Returning false tells Android's MediaPlayer the error was not handled,
        // so it goes on to call its completion listener.
        Toast.makeText(AdContextHolder.getContext(),
                       ContextChecker.isNetworkAvailable() ? R.string.m4399ad_error_video_normal : R.string.m4399ad_error_video_unreachable,
                       Toast.LENGTH_LONG).show();
        AdLogger.verbose("==========> %s, %s", i, i1);
        material.onVideoEvent(32, mediaPlayer.getCurrentPosition());
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing both player and countdown keeps the countdown from running while the fragment is
        // hidden.
        if (player != null) {
            player.pause();
        }

        if (timer != null) {
            timer.pause();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Do not play video since ending of playback or in progress of any dialog showing
        if (player == null || finished || isDialogShowing()) {
            return;
        }

        // The timer restarts here only if the player is already prepared; otherwise onStarted
        // resumes it once playback begins.
        player.resume();

        if (player.isPrepared()) {
            timer.start();
        }
    }

    @Override
    public void onCompleted(final Playable state) {
        // A completion from a player that never prepared is ignored. The timer shows its finished
        // state before the shared end handling and last-frame cover.
        if (player.isPrepared()) {
            if (timer != null) {
                timer.showFinished();
            }
            onPlayEnded();
            showSurfaceCover();
        }
    }

    @Override
    public void onPaused(final Playable state) {
        if (timer != null) {
            timer.pause();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed entirely when there is no material or it is not closable. Otherwise
        // the ad is dismissed when no countdown blocks closing, or the quit dialog is shown.
        if (material == null || !material.isClosable()) {
            return true;
        }
        if (!shouldInterceptClose()) {
            getVideoListener().onAdDismissed();
            return false;
        }

        showQuitDialog();
        return true;
    }
}
