/*
 * Runs a host game under Robolectric through five starts against a local fix server, each with a
 * different answer. run writes patch and apk files into a temp directory, registers GameActivity
 * as the launcher, then calls start once per case. start writes the fix.json the server answers
 * with and builds a new GameActivity, whose onCreate fills the SDK params, inits FixManager and
 * shows the 4399 banner; it then prints the FixManager log lines that start added. fixCheckUrl is
 * static because Robolectric creates the activity, so run must set it before the first start.
 */
package com.welretia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.mhotfix.FixManager;
import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.channel.m4399.ad.M4399Ad;
import com.welretia.sdk.plugin.WelretiaAnalytics;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The host's part: a game activity that sets up the SDK, the hot fix and the 4399 ads. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    static String fixCheckUrl;

    public static class GameActivity extends Activity {
        M4399Ad ads;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SDKParams params = WelretiaSDK.getInstance().getSDKParams();
            params.put("M4399_AD_APPID", "demo-app");
            params.put("M4399_AD_BANNER", "demo-banner");
            params.put("M4399_AD_INTERSTITIAL", "demo-interstitial");
            params.put("M4399_AD_VIDEO", "demo-video");
            params.put("M4399_AD_BANNER_BOTTOM", "true");
            params.put("OpenFixLog", "true");
            params.put("FixCheckUrl", fixCheckUrl);
            FixManager.getInstance().init(this);
            ads = new M4399Ad(this);
            ads.bannerAd();
        }

        /** The game's level end: an interstitial, then a rewarded video. */
        void onLevelEnd() {
            ads.interstitialAd();
            ads.rewardedVideoAd(new IAdsListener() {
                @Override
                public void onAdsLoaded() {
                    System.out.println("game: video loaded");
                }

                @Override
                public void onAdsComplete() {
                    System.out.println("game: video complete, reward granted");
                }
            });
        }
    }

    /**
     * Creates missing parent directories, then replaces the file's content with the text's UTF-8
     * bytes.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String md5(String text) throws Exception {
        // The signum 1 makes the digest a positive number, and %032x pads it back to 32 hex
        // digits, keeping the leading zeros a plain hex conversion would drop.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("fix-server").toFile();
        StandInServer server = new StandInServer(dir);
        // These texts are also what md5 hashes in the first start's JSON, so the digests match the
        // files the server sends.
        write(new File(dir, "files/patch-all.jar"), "all-channels patch");
        write(new File(dir, "files/patch-4399.jar"), "4399 channel patch");
        write(new File(dir, "files/game.apk"), "new game apk");
        fixCheckUrl = server.url("/fix");

        // Robolectric: the game activity is the app's launcher, so that the restart finds it.
        Context app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        System.out.println("== first start: the fix server offers a version and a channel patch");
        GameActivity game = start(dir, "{\"version\":{\"file\":\"" + server.url("/files/patch-all.jar")
                + "\",\"md5\":\"" + md5("all-channels patch") + "\"},\"channel\":{\"file\":\""
                + server.url("/files/patch-4399.jar") + "\",\"md5\":\"" + md5("4399 channel patch") + "\"}}",
                "重启后修复");
        // The interstitial and the rewarded video are asked for after the fix check is done;
        // idle() runs what they posted.
        game.onLevelEnd();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        // The last child of the content view is taken as the banner that bannerAd added.
        View banner = content.getChildAt(content.getChildCount() - 1);
        // A manual layout at 720×1280 gives the banner real top and bottom values to print.
        content.layout(0, 0, 720, 1280);
        System.out.println("banner: child " + content.indexOfChild(banner) + " of the content view, top "
                + banner.getTop() + ", bottom " + banner.getBottom() + " of 1280");
        System.out.println("analytics: " + WelretiaAnalytics.getInstance().getEvents());
        System.out.print(log("ApptuttiSDK4399"));
        System.out.println("downloads: " + Arrays.toString(new File(game.getFilesDir(), "download").list()));
        System.out.println("fix state: " + game.getSharedPreferences("welretia_fix", 0).getAll());
        System.out.println("restart intent: " + shadowOf(game).getNextStartedActivity());

        System.out.println("== restart: the waiting patches are applied (here Robolectric's class loader is no dex class loader)");
        start(dir, "{}", "修复失败");

        System.out.println("== fresh install: the fix server asks for a new apk (the host gives no signature digest)");
        // Clearing the fix preferences makes the next start behave like a fresh install.
        game.getSharedPreferences("welretia_fix", 0).edit().clear().commit();
        game = start(dir, "{\"apk\":{\"file\":\"" + server.url("/files/game.apk") + "\"}}", "安装apk");
        System.out.println("installer intent: " + shadowOf(game.getApplication()).getNextStartedActivity());

        System.out.println("== next start: the fix server asks for nothing");
        start(dir, "{}", "不需要修复");
        // With the server stopped, the last start's request fails, and its done text is the error
        // message.
        server.stop();
        System.out.println("== next start: the fix server is down");
        start(dir, "{}", "请求错误");
    }

    /** Starts the game with the fix server answering fixJson; prints the hot-fix log until it says done. */
    private static GameActivity start(File dir, String fixJson, String done) throws Exception {
        write(new File(dir, "fix.json"), fixJson);
        // Log lines from before this start are counted so that they can be cut from the printout.
        int seen = ShadowLog.getLogsForTag("FixManager").size();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Polls for up to 10 s of real time, idling the main looper each round, until the
        // FixManager log holds the done text; if it never appears, the log is printed anyway.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !log("FixManager").contains(done); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        String log = log("FixManager");
        // Drops the first seen lines. For example, seen = 2 removes the two oldest lines, which
        // came before this start.
        for (int i = 0; i < seen; i++) {
            log = log.substring(log.indexOf('\n') + 1);
        }
        System.out.print(log);
        // Clearing keeps the next start's count starting at the logs made after this point.
        ShadowLog.clear();
        return game;
    }

    private static String log(String tag) {
        StringBuilder log = new StringBuilder();
        // Each log item becomes one line, in ShadowLog's order, prefixed with its tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            log.append(tag).append(": ").append(item.msg).append('\n');
        }
        return log.toString();
    }
}
