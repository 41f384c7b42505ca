/*
 * Drives the ad SDK end to end under Robolectric, playing one ad for each channel. run starts a
 * local server over a temp directory, points AdManager at it and builds GameActivity. For each ad,
 * serve writes the server's material JSON and registers the video with the media shadows.
 * watchToTheEnd then has the game load and show the ad, accepts the network dialog, starts the
 * player activity from the game's intent, waits for the end of playback, clicks the ad's action
 * and closes the ad. run sets the fields dir, server and game before any helper reads them, so the
 * helpers only work when called from run.
 */
package cn.m4399.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.video.AbsVideoAd;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.api.VideoAdListener;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The app's part: a game activity loads and shows video ads. Robolectric plays the device and the user. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    public static class GameActivity extends Activity {
        /**
         * Holds the names of the listener's callbacks in the order they arrive, with the message
         * added for errors; watchToTheEnd clears it before each ad and prints it at the end.
         */
        final List<String> heard = new ArrayList<>();
        final VideoAdListener listener = new VideoAdListener() {
            @Override
            public void onVideoPlayerCreated() {
                heard.add("onVideoPlayerCreated");
            }

            @Override
            public void onAdImpressed() {
                heard.add("onAdImpressed");
            }

            @Override
            public void onVideoPlayStart() {
                heard.add("onVideoPlayStart");
            }

            @Override
            public void onAdClicked() {
                heard.add("onAdClicked");
            }

            @Override
            public void onVideoPlayCompleted() {
                heard.add("onVideoPlayCompleted");
            }

            @Override
            public void onAdDismissed() {
                heard.add("onAdDismissed");
            }

            @Override
            public void onAdError(String message) {
                heard.add("onAdError: " + message);
            }
        };

        /** Loads a video ad for the unit and shows it as soon as it is there. */
        void showVideoAd(String unit) {
            // The ad is shown from onAdLoaded, so the listener hears nothing until loading
            // succeeds; a failed load only adds a "load failed" entry.
            new AdLoader().withPrototype(new AbsVideoAd.Prototype().withUnitId(unit)).withListener(new AdLoader.Listener() {
                @Override
                public void onAdLoaded(Advert ad) {
                    ad.show(GameActivity.this, listener);
                }

                @Override
                public void onAdLoadFailed(String error) {
                    heard.add("load failed: " + error);
                }
            }).load();
        }
    }

    /**
     * Holds the server's files: the copied apk under files/ and each unit's answer under
     * materials/.
     */
    private File dir;
    private StandInServer server;
    private GameActivity game;

    @Test
    public void run() throws Exception {
        dir = Files.createTempDirectory("ad-server").toFile();
        server = new StandInServer(dir);
        // Per AdManager.init, material requests go to this address and events go to its /event
        // path.
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), server.url("/ad"));
        // setup() takes the activity through create, start and resume, so it can start the player
        // activity and show dialogs.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The app the 4399 ad offers: the build's own resource package, an apk the device can read.
        Properties build = new Properties();
        build.load(SdkExample.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        new File(dir, "files").mkdirs();
        // The 4399 material's appInfo url points at this files/game.apk, so clicking the install
        // action fetches an apk the device can read.
        Files.copy(new File(build.getProperty("android_resource_apk")).toPath(), new File(dir, "files/game.apk").toPath());

        play4399Ad();
        play1WayAd();

        // Waits until the event count holds still for 500 ms. With counts of 3, then 5, then 5:
        // sent goes from -1 to 3 to 5, and the loop stops at the second 5.
        for (int sent = -1; sent != server.events().size(); Thread.sleep(500)) {
            sent = server.events().size();
        }
        System.out.println("events the ad server received:");
        for (JSONObject event : server.events()) {
            System.out.println("  " + event);
        }
        // The server is stopped only after the events have been printed.
        server.stop();
    }

    /** A 4399 video ad, in landscape. */
    private void play4399Ad() throws Exception {
        // A 5000 ms video; the "4399" channel makes serve attach the install action with appInfo.
        serve("video-4399", "4399", 5000);
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        watchToTheEnd("video-4399");
    }

    /** A 1-way video ad, in portrait. */
    private void play1WayAd() throws Exception {
        serve("video-1way", "1way", 8000);
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        watchToTheEnd("video-1way");
    }

    /** The ad server's material for the unit, and its video as the device knows it. */
    private void serve(String unit, String channel, int durationMs) throws Exception {
        // The video url and the media shadows below use the same string, so the player finds the
        // registered video.
        String url = server.url("/files/" + unit + ".mp4");
        // Only "4399" gets actionType 6 with an appInfo for the copied apk; any other channel gets
        // actionType 2 with a targetInfo link.
        JSONObject material = new JSONObject().put("id", unit + "-1").put("unit", unit).put("channel", channel)
                .put("video", new JSONObject().put("url", url).put("duration", durationMs).put("width", 1280)
                        .put("height", 720).put("closable", true))
                .put("action", channel.equals("4399") ? new JSONObject().put("actionType", 6).put("buttonText", "Install")
                        .put("appInfo", new JSONObject().put("name", "Demo game").put("url", server.url("/files/game.apk")))
                        : new JSONObject().put("actionType", 2).put("buttonText", "Open")
                        .put("targetInfo", new JSONObject().put("url", "https://example.com/" + unit)));
        File file = new File(dir, "materials/" + unit + ".json");
        file.getParentFile().mkdirs();
        // append puts the material into an "ads" array, giving
        // {"code":200,"message":"","ads":[material]}.
        String answer = new JSONObject().put("code", 200).put("message", "").append("ads", material).toString();
        Files.write(file.toPath(), answer.getBytes("UTF-8"));

        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        // Frame times are in microseconds: 5000 ms becomes 5,000,000 µs, so a frame exists at both
        // the start and the end of the video.
        ShadowMediaMetadataRetriever.addFrame(source, durationMs * 1000L, frame);
        // MediaInfo takes the length in ms and a 300 ms preparation delay, which runUntil's clock
        // steps get through.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 300));
    }

    /** The game shows the ad; the user agrees to play it off Wi-Fi, watches it and closes it. */
    private void watchToTheEnd(String unit) throws Exception {
        // Clearing the list lets the printout show only this ad's callbacks.
        game.heard.clear();
        game.showVideoAd(unit);
        // Not on Wi-Fi, AdManager.needConfirmNetwork asks the user first, so this dialog has to be
        // accepted before the player starts.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts work to the main looper; idle() runs it so the player activity has been
        // started.
        shadowOf(Looper.getMainLooper()).idle();

        // The game's started intent names the player activity class, so that activity is built
        // here with the same intent, since Robolectric starts none by itself.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<? extends Activity> player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Playback runs on the shadow clock that runUntil advances.
        runUntil(() -> game.heard.contains("onVideoPlayCompleted"));
        // The user clicks the ad's action; the apk ad asks before it downloads and installs.
        player.get().findViewById(R.id.m4399ad_id_video_finished_frame).findViewById(R.id.m4399ad_id_btn_ad_action).performClick();
        // The latest dialog may still be the network dialog accepted earlier, now closed; only one
        // that is showing is the apk ad's question.
        if (ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The download or the link is started from the application context, so the app-wide shadow
        // is polled and not the game's.
        runUntil(() -> app.peekNextStartedActivity() != null);
        Intent started = app.getNextStartedActivity();
        System.out.println(unit + " click started " + started.getAction() + " " + started.getData() + " " + started.getType()
                + (started.getType() != null ? " (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""));
        player.get().findViewById(R.id.m4399ad_id_view_close_ad).performClick();
        // Destroying the player ends its lifecycle before the next ad starts a new one.
        player.pause().stop().destroy();
        System.out.println(unit + " in " + intent.getComponent().getShortClassName() + ": " + game.heard);
    }

    /** Runs the device's clock in real time until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        // Each round first checks the condition, then advances the main looper 50 ms and sleeps 50
        // ms of real time, so background work keeps pace; it fails once more than 30000 ms of
        // rounds pass without the condition holding.
        for (int waited = 0; !condition.call(); waited += 50) {
            if (waited > 30000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
