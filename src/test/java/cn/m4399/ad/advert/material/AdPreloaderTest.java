/*
 * Robolectric tests for how video ads are requested, checked, preloaded and released, with a
 * StandInServer built on a temporary folder answering for the ad units. Each test writes a unit's
 * JSON answer with serve, builds its prototype, and loads it through AdLoader or AdPreloader; load
 * and waitFor keep running the main looper until a listener callback or a preload result arrives.
 * setUp points AdManager at the server and tearDown releases whatever AdPreloader still holds, so
 * static preloaded state does not carry from one test into the next.
 */
package cn.m4399.ad.advert.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.m4399.ad.R;
import cn.m4399.ad.ad1way.video.VideoAdvert1Way;
import cn.m4399.ad.ad4399.video.VideoAdvert4399;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.video.AbsVideoAd;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.AdPrototype;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.support.AdContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdPreloaderTest {

    /**
     * A fresh folder per test, so answers written by serve in one test are never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String video;

    /**
     * Keeps whichever of the two callbacks arrives; load stops waiting as soon as either field is
     * set.
     */
    private static class Outcome implements AdLoader.Listener {
        Advert ad;
        String error;

        @Override
        public void onAdLoaded(Advert ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoadFailed(String error) {
            this.error = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.getRoot());
        video = server.url("/files/ad.mp4");
        AdManager.getInstance().init(app, server.url("/ad"));
    }

    @After
    public void tearDown() {
        AdPreloader.releasePreloaded();
        server.stop();
    }

    /**
     * Writes the answer for a unit to materials/<unit>.json under the folder the server was built
     * on; a unit with no file written gets the no-material error.
     */
    private void serve(String unit, String answer) throws Exception {
        File file = new File(folder.getRoot(), "materials/" + unit + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a one-ad answer whose video points at the test video; videoMeta is spliced right
     * after the url field inside the video object, so it must be empty or begin with a comma.
     */
    private String material(String unit, String channel, String videoMeta) {
        return "{\"code\":200,\"message\":\"\",\"ads\":[{\"id\":\"m-" + unit + "\",\"unit\":\"" + unit + "\",\"channel\":\""
                + channel + "\",\"video\":{\"url\":\"" + video + "\"" + videoMeta + ",\"closable\":true},"
                + "\"action\":{\"actionType\":2,\"buttonText\":\"Open\",\"targetInfo\":{\"url\":\"" + server.url("/") + "\"}}}]}";
    }

    private static AbsVideoAd.Prototype prototype(String unit) {
        return new AbsVideoAd.Prototype().withUnitId(unit);
    }

    /**
     * Polls for up to 10 seconds, running queued main-looper tasks and sleeping 20 ms each round
     * so that work on other threads can post its result; running past the deadline fails the test.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Outcome load(AdPrototype prototype) throws Exception {
        final Outcome outcome = new Outcome();
        new AdLoader().withListener(outcome).withPrototype(prototype).load();
        waitFor(() -> outcome.ad != null || outcome.error != null);
        return outcome;
    }

    private String text(int res) {
        return app.getString(res);
    }

    /**
     * Reports an active, connected Wi-Fi network and registers the video with ShadowMediaPlayer as
     * 5000 ms long with no preparation delay, so a preload can prepare it.
     */
    private void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void loadsTheVideoAdOfTheMaterialsChannel() throws Exception {
        // The 4399 answer carries no duration or size, so the 5000 and 640 asserted below can only
        // come from this retriever metadata; the 1way answer brings its own values.
        DataSource source = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        serve("u4399", material("u4399", "4399", ""));
        serve("u1way", material("u1way", "1way", ",\"duration\":3000,\"width\":360,\"height\":640"));

        VideoAdvert4399 ad = (VideoAdvert4399) load(prototype("u4399")).ad;
        assertEquals(5000, ad.getMaterial().getDuration());
        assertEquals(640, ad.getMaterial().getVideoWidth());
        assertTrue(load(prototype("u1way")).ad instanceof VideoAdvert1Way);
    }

    @Test
    public void requestIsCheckedBeforeItIsSent() throws Exception {
        // No answer was written for "cool", so the first request fails on the missing material;
        // asking again at once is refused before it is sent.
        assertEquals(text(R.string.m4399ad_error_no_ad_material), load(prototype("cool")).error);
        assertEquals(text(R.string.m4399ad_error_request_not_cool_down), load(prototype("cool")).error);
        assertEquals(text(R.string.m4399ad_error_ad_unit_null), load(prototype("")).error);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(text(R.string.m4399ad_error_no_network), load(prototype("offline")).error);

        // As in an app that has not called init: setUp's init is undone.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdContextHolder.class, "context", null);
        assertEquals(text(R.string.m4399ad_error_not_initialed), load(prototype("early")).error);
    }

    @Test
    public void answersWithoutAMatchingAdFail() throws Exception {
        // On a non-200 code the server's message itself becomes the error, here "busy".
        serve("busy", "{\"code\":500,\"message\":\"busy\"}");
        assertEquals("busy", load(prototype("busy")).error);
        serve("empty", "{\"code\":200,\"message\":\"\",\"ads\":[]}");
        assertEquals(text(R.string.m4399ad_error_abnormal_response), load(prototype("empty")).error);
        serve("other", material("other", "1way", ",\"duration\":3000,\"width\":360,\"height\":640"));
        // The only ad is on the 1way channel, so asking for channel 4399 finds nothing to match.
        assertEquals(text(R.string.m4399ad_error_channel_not_matched), load(prototype("other").withChannel("4399")).error);
    }

    @Test
    public void preloadedAdIsLoadedUntilReleased() throws Exception {
        onWifi();
        serve("pre", material("pre", "4399", ",\"duration\":5000,\"width\":640,\"height\":360"));
        final AbsVideoAd.Prototype prototype = prototype("pre");
        // Preloading needs the Wi-Fi set up by onWifi; the wait ends once the ad counts as ready.
        AdPreloader.preloadAd("pre", null);
        waitFor(() -> AdPreloader.getPreloadedAd(prototype) != null);

        Outcome outcome = new Outcome();
        // The listener is already called when loadPreloadedAd returns, since the assertion follows
        // at once with no waiting.
        new AdPreloader().loadPreloadedAd(prototype, outcome);
        assertTrue(outcome.ad instanceof VideoAdvert4399);

        AdPreloader.releasePreloaded();
        // Releasing drops both the ready ad and its cached video.
        assertNull(AdPreloader.getPreloadedAd(prototype));
        assertNull(VideoCache.take(video));
    }

    @Test
    public void preloadedAdServesItsChannelWhileItsVideoIsCached() throws Exception {
        onWifi();
        serve("net", material("net", "1way", ",\"duration\":5000,\"width\":640,\"height\":360"));
        assertNotNull(load(prototype("net")).ad);
        // A load from the server on Wi-Fi fetches the next ad ahead.
        waitFor(() -> AdPreloader.getPreloadedAd(prototype("net")) != null);
        // A preloaded ad is only handed out for the channel it came from.
        assertNull(AdPreloader.getPreloadedAd(prototype("net").withChannel("4399")));

        // The player takes the cached video: the ad is no longer ready.
        VideoCache.take(video).release();
        assertNull(AdPreloader.getPreloadedAd(prototype("net")));
        Outcome outcome = new Outcome();
        // With true as the third argument and nothing preloaded for unit "none", the request fails
        // with the no-preloaded-ad error.
        new AdPreloader().loadAd(prototype("none"), outcome, true);
        assertEquals(text(R.string.m4399ad_error_no_preloaded_ad), outcome.error);
    }
}
