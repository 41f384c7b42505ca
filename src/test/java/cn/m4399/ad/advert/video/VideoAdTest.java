/*
 * Robolectric tests that load video ads from a StandInServer, show them from a host activity, and
 * drive the player activity they open through playback, clicks, closing and failure. The tests
 * need a fixed order of calls: load serves the unit's answer and waits for the loaded ad, show
 * calls Advert.show, confirms the non-Wi-Fi dialog and builds the activity the host was asked to
 * start, and play advances the main looper clock in 100 ms steps. Listener callbacks are collected
 * in calls in order, and events reads the tracking events the server received, so each test checks
 * both the callback sequence and the reports. setUp registers a 4-second video with first and last
 * frames and a 1-second preparation delay, which the timings in the tests rely on.
 */
package cn.m4399.ad.advert.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.ad.R;
import cn.m4399.ad.ad4399.video.VideoAdvert4399;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.material.AdPreloader;
import cn.m4399.ad.api.AdCloseMode;
import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.api.VideoAdListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** Video ads shown from an app's activity, played by the 4399 and 1-way players. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    /**
     * A fresh folder per test, so answers written by serve never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records each listener callback in arrival order; tests compare the whole list, so a missing,
     * extra or reordered callback fails.
     */
    private final List<String> calls = new ArrayList<>();
    private final VideoAdListener listener = new VideoAdListener() {
        @Override
        public void onAdError(String message) {
            calls.add("error: " + message);
        }

        @Override
        public void onAdImpressed() {
            calls.add("impressed");
        }

        @Override
        public void onAdClicked() {
            calls.add("clicked");
        }

        @Override
        public void onAdDismissed() {
            calls.add("dismissed");
        }

        @Override
        public void onVideoPlayerCreated() {
            calls.add("created");
        }

        @Override
        public void onVideoPlayStart() {
            calls.add("start");
        }

        @Override
        public void onVideoPlayCompleted() {
            calls.add("completed");
        }
    };
    /**
     * The two frames differ in width, 2 and 3, so a test can tell which one the preview shows by
     * its width alone.
     */
    private final Bitmap firstFrame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    private final Bitmap lastFrame = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
    private StandInServer server;
    private String video;
    private Activity host;
    /**
     * Kept so a test can drive the player through pause, stop and destroy after it opens.
     */
    private ActivityController<? extends FragmentActivity> player;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.getRoot());
        video = server.url("/files/ad.mp4");
        AdManager.getInstance().init(app, server.url("/ad"));
        DataSource source = DataSource.toDataSource(video);
        // The frames sit at 0 and at 4,000,000 µs, the start and the 4-second end. MediaInfo(4000,
        // 1000) makes the player take 1000 ms to prepare a 4000 ms video, so after play(1500)
        // playback has begun.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(source, 0, firstFrame);
        ShadowMediaMetadataRetriever.addFrame(source, 4000000L, lastFrame);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(4000, 1000));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * closable is written into the video object; the 4399 and 1way tests pass both values to test
     * the close button and back.
     */
    private void serve(String unit, String channel, boolean closable) throws Exception {
        File file = new File(folder.getRoot(), "materials/" + unit + ".json");
        file.getParentFile().mkdirs();
        String material = "{\"code\":200,\"message\":\"\",\"ads\":[{\"id\":\"m-" + unit + "\",\"unit\":\"" + unit
                + "\",\"channel\":\"" + channel + "\",\"video\":{\"url\":\"" + video + "\",\"duration\":4000,"
                + "\"width\":640,\"height\":360,\"closable\":" + closable + "},\"action\":{\"actionType\":2,"
                + "\"buttonText\":\"Open\",\"targetInfo\":{\"url\":\"http://example.com/\"}}}]}";
        Files.write(file.toPath(), material.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor also moves the paused looper's clock, so countdowns and delayed tasks
            // advance while waiting, not only already-queued work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Any load failure throws straight from the listener, since every test here expects the ad to
     * load; closesAtOnce goes into the prototype's VideoCloseMode.
     */
    private Advert load(String unit, String channel, boolean closable, boolean closesAtOnce) throws Exception {
        serve(unit, channel, closable);
        final Advert[] ad = new Advert[1];
        AdCloseMode closeMode = new AdCloseMode.VideoCloseMode(closesAtOnce);
        new AdLoader().withPrototype(new AbsVideoAd.Prototype().withUnitId(unit).withCloseMode(closeMode))
                .withListener(new AdLoader.Listener() {
                    @Override
                    public void onAdLoaded(Advert loaded) {
                        ad[0] = loaded;
                    }

                    @Override
                    public void onAdLoadFailed(String error) {
                        throw new AssertionError(error);
                    }
                }).load();
        waitFor(() -> ad[0] != null);
        return ad[0];
    }

    /** Shows the ad as an app does, agrees to play it off Wi-Fi, and opens the player's activity. */
    private FragmentActivity show(Advert ad) throws Exception {
        ad.show(host, listener);
        confirm(DialogInterface.BUTTON_POSITIVE);
        return open();
    }

    /**
     * Clicks a button of the most recently shown dialog, here the question about playing off
     * Wi-Fi, then runs what the click posted.
     */
    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Follows whichever player activity the ad chose to start, landscape or portrait, and builds
     * it with that same intent so it finds the ad it was given.
     */
    private FragmentActivity open() throws Exception {
        Intent intent = shadowOf(host).getNextStartedActivity();
        Class<? extends FragmentActivity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(FragmentActivity.class);
        player = Robolectric.buildActivity(type, intent).setup();
        return player.get();
    }

    /**
     * Moves time in 100 ms steps so tasks posted at each tick run in order; for example play(1500)
     * is 15 steps.
     */
    private static void play(long millis) {
        for (long at = 0; at < millis; at += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void click(Activity activity, int id) {
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events the server received, sorted: several may be on their way at once. */
    private String events() throws Exception {
        List<String> codes = new ArrayList<>();
        for (JSONObject event : server.events()) {
            // Each event becomes its code, followed by "=value" when it has one, e.g. "37=4000".
            codes.add(event.getInt("event") + (event.has("value") ? "=" + event.get("value") : ""));
        }
        Collections.sort(codes);
        return TextUtils.join(" ", codes);
    }

    private void waitForEvents(String codes) throws Exception {
        waitFor(() -> events().equals(codes));
    }

    /**
     * Returns the first received event with that code, or null when none came.
     */
    private JSONObject event(int code) throws Exception {
        for (JSONObject event : server.events()) {
            if (event.getInt("event") == code) {
                return event;
            }
        }
        return null;
    }

    /**
     * The preview image only counts while it is visible; a hidden preview yields null.
     */
    private static Bitmap shown(Activity activity) {
        ImageView preview = (ImageView) view(activity, R.id.m4399ad_id_video_preview);
        return preview.getVisibility() == View.VISIBLE ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : null;
    }

    private String text(int res) {
        return app.getString(res);
    }

    private String timer(Activity activity) {
        return ((TextView) view(activity, R.id.m4399ad_id_tv_video_timer)).getText().toString();
    }

    @Test
    public void ad4399PlaysFromShowToDismiss() throws Exception {
        // A landscape host makes the ad open VideoActivityLand.
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        FragmentActivity activity = show(load("s3", "4399", false, false));
        assertTrue(activity instanceof VideoActivityLand);
        assertEquals(firstFrame.getWidth(), shown(activity).getWidth());
        // Before playback the preview shows the first frame and the load indicator runs through
        // the 1-second preparation.
        assertEquals(View.VISIBLE, view(activity, R.id.m4399ad_psb_video_load_indicator).getVisibility());

        play(1500);
        assertNull(shown(activity));
        assertEquals(View.GONE, view(activity, R.id.m4399ad_psb_video_load_indicator).getVisibility());
        // At 1.5 s playback has started, so the preview and indicator are gone and the countdown
        // shows.
        assertEquals("4s", timer(activity));
        click(activity, R.id.m4399ad_id_btn_ad_action);

        play(4000);
        assertEquals(lastFrame.getWidth(), shown(activity).getWidth());
        assertEquals(View.VISIBLE, view(activity, R.id.m4399ad_id_video_finished_frame).getVisibility());
        click(activity, R.id.m4399ad_id_view_close_ad);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "impressed", "start", "clicked", "completed", "dismissed"), calls);

        // Events are compared sorted, since the reports may reach the server in any order; event
        // 37 carries exactly four props, its duration in whole seconds.
        waitForEvents("11 12 33 37");
        JSONObject props = event(37).getJSONObject("props");
        assertEquals("4", props.getString("duration"));
        assertEquals(4, props.length());
    }

    @Test
    public void ad1wayPlaysWithQuartileEventsAndTrackedTouches() throws Exception {
        // A portrait host makes the ad open VideoActivityPort; the closable ad shows its close
        // button from the start.
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FragmentActivity activity = show(load("s4", "1way", true, false));
        assertTrue(activity instanceof VideoActivityPort);
        assertEquals(firstFrame.getWidth(), shown(activity).getWidth());
        assertEquals(View.VISIBLE, view(activity, R.id.m4399ad_id_view_close_ad).getVisibility());

        play(1500);
        View footer = view(activity, R.id.m4399ad_id_ad_action_container_shared);
        // A down at (10,20) and an up at (12,22) on the footer count as one click, and event 12
        // reports the up position, checked below as upY 22.
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 12, 22, 0));
        shadowOf(Looper.getMainLooper()).idle();

        play(4000);
        assertEquals(lastFrame.getWidth(), shown(activity).getWidth());
        click(activity, R.id.m4399ad_id_view_close_ad);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "impressed", "start", "clicked", "completed", "dismissed"), calls);
        // The 1way ad also sends 13 and the series 31 to 37 with increasing values, the last being
        // the 4000 ms duration.
        waitForEvents("11 12 13 31=0 33=0 34=1 35=2 36=3 37=4000");
        assertEquals(22, event(12).getJSONObject("props").getInt("upY"));
    }

    @Test
    public void ad4399LoadsInsideThePlayerWhenShownWithoutAnAd() throws Exception {
        serve("s5", "4399", true);
        // Built with no ad, the advert opens the player first and loads the unit's ad inside it,
        // so the indicator shows while the request is still out.
        new VideoAdvert4399(null, null, false).loadAndShow(host, new AbsVideoAd.Prototype().withUnitId("s5"), listener);
        confirm(DialogInterface.BUTTON_POSITIVE);
        FragmentActivity activity = open();
        assertEquals(View.VISIBLE, view(activity, R.id.m4399ad_psb_video_load_indicator).getVisibility());

        // Loading runs off the main thread, so the test waits in real time for playback to start.
        waitFor(() -> calls.contains("start"));
        assertEquals(View.VISIBLE, view(activity, R.id.m4399ad_id_ad_action_container_shared).getVisibility());
        play(4500);
        assertEquals(Arrays.asList("created", "impressed", "start", "completed"), calls);
        // No click happened, so no click event is among the reports.
        waitForEvents("11 33 37");
    }

    @Test
    public void showIsRefusedBeforeThePlayerOpens() throws Exception {
        Advert ad = load("refused", "4399", true, false);
        try {
            ad.show(host, new AdListener() {
                public void onAdImpressed() {}
                public void onAdClicked() {}
                public void onAdDismissed() {}
                public void onAdHided(boolean canceledByClose) {}
                public void onAdError(String message) {}
            });
            throw new AssertionError("a plain AdListener was taken");
        } catch (IllegalArgumentException expected) {
            // Only a VideoAdListener hears a video ad.
        }
        // Declining the non-Wi-Fi question ends in an error and no player.
        ad.show(host, listener);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        Activity gone = Robolectric.buildActivity(Activity.class).setup().get();
        gone.finish();
        // A finished activity is rejected as a host.
        ad.show(gone, listener);
        // Initialising with a null address makes the next load-and-show fail before the player
        // opens.
        AdManager.getInstance().init(app, null);
        new VideoAdvert4399(null, null, false).loadAndShow(host, new AbsVideoAd.Prototype().withUnitId("early"), listener);

        assertEquals(Arrays.asList("error: " + text(R.string.m4399ad_error_denied_for_non_wifi),
                "error: " + text(R.string.m4399ad_error_invalid_context),
                "error: " + text(R.string.m4399ad_error_context_invalid)), calls);
        // Across these three refusals, the host was never asked to start a player.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void adWhoseVideoPreloadFailedPreparesItAfreshWhenShown() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each media player's shadow as it is created, so the test can fail the one the
        // preload makes.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        serve("retry", "4399", true);
        AdPreloader.preloadAd("retry", null);
        waitFor(() -> !players.isEmpty());
        // The preload's player fails, then the mobile network is restored so show asks the
        // non-Wi-Fi question again.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(manager).setActiveNetworkInfo(mobile);

        show(load("retry", "4399", true, false));
        // The ad still plays from start to end, so showing prepared the video anew instead of
        // using the failed one.
        play(5500);
        assertEquals(Arrays.asList("created", "impressed", "start", "completed"), calls);
    }

    @Test
    public void closeAsksWhileTheCountdownRunsUnlessTheAdClosesAtOnce() throws Exception {
        FragmentActivity activity = show(load("quit", "4399", true, false));
        play(1500);
        // While the countdown runs, closing a closable ad asks first, and the timer stays still as
        // long as the question is shown.
        click(activity, R.id.m4399ad_id_view_close_ad);
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        String paused = timer(activity);
        play(2000);
        assertEquals(paused, timer(activity));

        quit.findViewById(R.id.m4399ad_id_alert_cancel).performClick();
        assertFalse(quit.isShowing());
        play(1500);
        // Cancelling resumes the countdown; confirming closes without the completed callback.
        assertFalse(paused.equals(timer(activity)));
        click(activity, R.id.m4399ad_id_view_close_ad);
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399ad_id_alert_sure).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "impressed", "start", "dismissed"), calls);

        calls.clear();
        // With closesAtOnce, the same close during the countdown finishes the activity without
        // asking.
        activity = show(load("now", "1way", true, true));
        play(1500);
        click(activity, R.id.m4399ad_id_view_close_ad);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "impressed", "start", "dismissed"), calls);
    }

    @Test
    public void countdownEndsThePlayWhenTheVideoRunsLonger() throws Exception {
        // The video is registered as 9 s long while its material says 4 s.
        video = server.url("/files/long.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(9000, 1000));
        FragmentActivity activity = show(load("long", "4399", false, false));
        play(1500);
        // A non-closable ad hides its close button while the countdown runs.
        assertEquals(View.GONE, view(activity, R.id.m4399ad_id_view_close_ad).getVisibility());
        play(5000);
        // After 6.5 s in all the countdown has reached 0s and completed has fired even though the
        // video has not ended, so the close button now works.
        assertEquals("0s", timer(activity));
        click(activity, R.id.m4399ad_id_view_close_ad);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("created", "impressed", "start", "completed", "dismissed"), calls);
    }

    @Test
    public void backLeavesOnlyAClosableAdAndAsksWhileTheCountdownRuns() throws Exception {
        FragmentActivity activity = show(load("stay", "4399", false, false));
        play(1500);
        // Back does nothing on a non-closable ad during the countdown; the latest dialog is the
        // non-Wi-Fi question, already dismissed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity = show(load("back", "1way", true, false));
        play(1500);
        activity.onBackPressed();
        // On a closable ad, back during the countdown asks like the close button; once the
        // countdown is over, back closes and dismissed is the last callback.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.m4399ad_id_alert_cancel).performClick();
        play(5000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("dismissed", calls.get(calls.size() - 1));
    }

    @Test
    public void mutedSoundIsRestoredWhenThePlayerCloses() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        FragmentActivity activity = show(load("mute", "4399", true, true));
        play(1500);
        // Unchecking the sound control brings the music stream from 5 down to 0.
        click(activity, R.id.m4399ad_id_fl_sound_control_container);
        assertFalse(((CheckBox) view(activity, R.id.m4399ad_id_check_sound_control)).isChecked());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(activity, R.id.m4399ad_id_view_close_ad);
        // The volume is back at 5 only after the player activity is taken through pause, stop and
        // destroy.
        player.pause().stop().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playerEndsTheAdWhenItCannotOpenTheVideo() throws Exception {
        // unknown.mp4 is never registered with ShadowMediaPlayer, so the player cannot open it.
        video = server.url("/files/unknown.mp4");
        for (String channel : new String[]{"4399", "1way"}) {
            calls.clear();
            FragmentActivity activity = show(load("unknown" + channel, channel, true, false));
            assertTrue(activity.isFinishing());
            // The player is already finishing when it opens, and a click on the sound control
            // afterwards adds no callback.
            click(activity, R.id.m4399ad_id_fl_sound_control_container);
            assertEquals(Arrays.asList("created", "error: " + text(R.string.m4399ad_error_play_video), "dismissed"), calls);
        }
        // No ad prepared: the activity ends, and back on it closes it.
        FragmentActivity blank = Robolectric.buildActivity(VideoActivityLand.class).setup().get();
        assertTrue(blank.isFinishing());
        blank.onBackPressed();
    }

    @Test
    public void playerEndsTheAdWhenItHasNothingToPlay() throws Exception {
        Advert used = load("used", "4399", true, false);
        Advert early = load("early", "1way", true, false);
        // A dismissed ad has no video data left for the player, and a null address stops the
        // second ad, so each player finishes as soon as it opens.
        used.dismiss();
        assertTrue(show(used).isFinishing());
        AdManager.getInstance().init(app, null);
        assertTrue(show(early).isFinishing());

        AdManager.getInstance().init(app, server.url("/ad"));
        // "none" has no answer written, so the load inside the player fails on the missing
        // material and the activity ends; the wait lasts until it is finishing.
        new VideoAdvert4399(null, null, false).loadAndShow(host, new AbsVideoAd.Prototype().withUnitId("none"), listener);
        confirm(DialogInterface.BUTTON_POSITIVE);
        FragmentActivity activity = open();
        waitFor(activity::isFinishing);
        assertEquals(Arrays.asList("created", "error: " + text(R.string.m4399ad_error_video_data), "dismissed",
                "created", "error: " + text(R.string.m4399ad_error_context_not_inited), "dismissed",
                "created", "error: " + text(R.string.m4399ad_error_no_ad_material), "dismissed"), calls);
    }
}
