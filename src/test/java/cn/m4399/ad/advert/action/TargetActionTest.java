/*
 * Robolectric tests of ad actions: web pages, deep links, mini games, and apk downloads through
 * the SDK's downloader or one the caller supplies. Each test runs a test server rooted in a
 * temporary folder, inits AdManager against its "/ad" URL and builds a plain host activity.
 * Helpers build an action's button, wait for background work while running the main looper, answer
 * dialogs, and record the event codes an action reports. The static helpers are also used by
 * GameDetailsActivityTest.
 */
package cn.m4399.ad.advert.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdAction;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.video.AbsVideoAd;
import cn.m4399.ad.advert.video.VideoActivityPort;
import cn.m4399.ad.api.AdLoader;
import cn.m4399.ad.api.Advert;
import cn.m4399.ad.api.VideoAdListener;
import cn.m4399.ad.spi.DownloadListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TargetActionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives each code the action under test passes to its callback, in order.
     */
    private final List<Integer> events = new ArrayList<>();
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(folder.getRoot());
        AdManager.getInstance().init(app, server.url("/ad"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Clears any downloader a test set, so the next test starts with the SDK's own downloader.
        AdManager.getInstance().setDownloader(null);
        server.stop();
        // FileProvider keeps the first files folder it saw; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds. Each round runs pending main-looper tasks, then sleeps 20 ms
        // so background threads can progress; the condition is checked before the first round.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void answer(int button) {
        // Clicks a button of the latest dialog, then runs the main looper so the tasks the click
        // posts are handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the build's resource package, an apk of cn.m4399.ad, as files/name. */
    private static void serveApk(File root, String name) throws Exception {
        Properties config = new Properties();
        // Reads the path of the build's resource package from the test config on the classpath.
        config.load(TargetActionTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), new File(root, "files/" + name).toPath());
    }

    public static String servePng(StandInServer server, File root) throws Exception {
        new File(root, "files").mkdirs();
        // Writes a 40×30 RGB PNG to files/icon.png and returns its server URL.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "files/icon.png"));
        return server.url("/files/icon.png");
    }

    public static Activity showAd(StandInServer server, File root, String unit, String fields) throws Exception {
        String video = server.url("/files/" + unit + ".mp4");
        // Registers the video URL with ShadowMediaPlayer as a 5000 ms medium with no preparation
        // delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        new File(root, "materials").mkdirs();
        // Writes a body with one ad for the unit under materials/. Its video points at the
        // registered URL, and the caller's fields are spliced in after the video object.
        Files.write(new File(root, "materials/" + unit + ".json").toPath(), ("{'code':200,'ads':[{'id':'m-" + unit + "','unit':'" + unit + "','channel':'4399','video':{'url':'"
                + video + "','duration':5000,'width':640,'height':360}," + fields + "}]}").getBytes("UTF-8"));
        // A one-element array lets the listener hand the loaded ad out of the anonymous class.
        final Advert[] ad = new Advert[1];
        new AdLoader().withListener(new AdLoader.Listener() {
            public void onAdLoaded(Advert loaded) {
                ad[0] = loaded;
            }

            public void onAdLoadFailed(String error) {
            }
        }).withPrototype(new AbsVideoAd.Prototype().withUnitId(unit)).load();
        waitFor(() -> ad[0] != null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad[0].show(host, new VideoAdListener() {
            public void onAdError(String error) {
            }
        });
        // Confirms the dialog that show() opens; the player activity is then built from the intent
        // the host started.
        answer(DialogInterface.BUTTON_POSITIVE);
        Activity player = Robolectric.buildActivity(VideoActivityPort.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The action inflated into a bar whose button runs it, as the players join them. */
    private View actionButton(String descriptor) throws Exception {
        // Parses the action, inflates it into a bar, and makes the bar's action button run it with
        // this test's activity, recording every reported code.
        final AdAction action = AdAction.fromJson(new JSONObject(descriptor));
        LinearLayout bar = new LinearLayout(activity);
        action.inflate(bar);
        View button = bar.findViewById(R.id.m4399ad_id_btn_ad_action);
        button.setOnClickListener(v -> action.onAction(activity, (code, extras) -> events.add(code)));
        return button;
    }

    private static String apk(String url, String origin) {
        return "{'actionType':6,'appInfo':{'name':'Game','url':'" + url + "','origin':'" + origin + "'}}";
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private long reported(int code) {
        // Counts events the server received with the given code and a props field.
        return server.events().stream().filter(e -> e.optInt("event") == code && e.has("props")).count();
    }

    @Test
    public void apkAdIsDownloadedAndInstalledAfterTheUserConfirms() throws Exception {
        String icon = servePng(server, folder.getRoot());
        serveApk(folder.getRoot(), "game.apk");
        Activity player = showAd(server, folder.getRoot(), "apk", "'action':{'actionType':6,'shake':1,'appInfo':{'name':'Game',"
                + "'icon':'" + icon + "','url':'" + server.url("/files/game.apk") + "'}}");
        View bar = player.findViewById(R.id.m4399ad_id_ad_action_container_shared);
        final ImageView iconView = (ImageView) bar.findViewById(R.id.m4399ad_id_iv_target_icon);
        // Runs two seconds of the main looper before waiting for the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Volley hands a loaded image on 100 ms later, on the main looper's clock.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return iconView.getDrawable() != null;
        });
        // The ad's 'shake':1 is expected to start an animation on the icon.
        assertFalse(shadowOf(iconView).getAnimations().isEmpty());

        bar.findViewById(R.id.m4399ad_id_btn_ad_action).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits until the server has received exactly one event 21 and one event 22.
        waitFor(() -> reported(21) == 1 && reported(22) == 1);
        assertEquals("Downloading Game", ShadowToast.getTextOfLatestToast());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI comes from the SDK's FileProvider under files/m4399ad/, with a read
        // grant so the installer can open it.
        assertTrue(install.getData().toString().startsWith("content://cn.m4399.ad.FileProvider/files/m4399ad/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void webPageOpensInTheAppOrInTheBrowser() throws Exception {
        // Type 1 opens the URL in TargetUrlActivity, whose WebView is the first child of the
        // content view.
        actionButton("{'actionType':1,'targetInfo':{'url':'https://ads.example/in'}}").performClick();
        Activity page = Robolectric.buildActivity(TargetUrlActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://ads.example/in", shadowOf(web).getLastLoadedUrl());

        // Type 2 starts an intent with the URL as its data, for the browser.
        actionButton("{'actionType':2,'targetInfo':{'url':'https://ads.example/out'}}").performClick();
        assertEquals(Uri.parse("https://ads.example/out"), started().getData());
    }

    @Test
    public void deepLinkOpensElseTheAppIsLaunched() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open"));
        // Registering a resolve info makes the deep link resolvable, so type 3 opens it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(link, new ResolveInfo());
        String action = "{'actionType':3,'appInfo':{'deepLink':'%s','package':'%s'}}";
        actionButton(String.format(action, "game://open", "com.example.game")).performClick();
        assertEquals(link.getData(), started().getData());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game";
        launcher.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), launcher);
        // With an empty deep link, the package's launcher activity is started instead.
        actionButton(String.format(action, "", "com.example.game")).performClick();
        assertEquals("com.example.game.Main", started().getComponent().getClassName());

        // For a package that is not installed, nothing is started and an error toast is shown.
        actionButton(String.format(action, "", "com.example.absent")).performClick();
        assertNull(started());
        assertEquals(app.getString(R.string.m4399ad_error_app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniGameStartsInTheGameBoxElseItsDownloadPageOpens() throws Exception {
        String game = "{'actionType':7,'minigameInfo':{'id':'42'}}";
        // Without a resolvable game box scheme, the game center download page opens.
        actionButton(game).performClick();
        assertEquals(Uri.parse(AdAction.URL_GAME_CENTER_DOWNLOAD), started().getData());

        Intent box = new Intent(Intent.ACTION_VIEW, Uri.parse("gamebox://commonscheme.example?route=minigame&gameid=42"));
        // Once the game box intent resolves, it is started from the host activity with the game id
        // in its query.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(box, new ResolveInfo());
        actionButton(game).performClick();
        assertEquals(box.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void callersDownloaderGetsTheApkUnlessTheAdAsksForTheSdksOwn() throws Exception {
        final List<DownloadListener> listeners = new ArrayList<>();
        // The caller's downloader checks that the app name arrives in the extras and keeps each
        // listener it is given.
        AdManager.getInstance().setDownloader((url, extras, listener) -> {
            assertEquals("Game", extras.optString("appName"));
            listeners.add(listener);
        });
        View button = actionButton(apk("https://apps.example/a.apk", ""));
        button.performClick();
        listeners.get(0).onStart();
        assertEquals("Downloading Game", ShadowToast.getTextOfLatestToast());
        // A second click while the first download is running only shows a toast; no second
        // download starts.
        button.performClick();
        assertEquals("Game is already downloading", ShadowToast.getTextOfLatestToast());
        assertEquals(1, listeners.size());
        // onFinished(2) is expected to show the failure toast, and the reported codes are 21 then
        // 23.
        listeners.get(0).onFinished(2);
        assertEquals(app.getString(R.string.m4399ad_message_download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("[21, 23]", events.toString());

        // With origin "ucenter", the caller's downloader is not called and a confirmation dialog
        // is shown instead.
        actionButton(apk("https://apps.example/b.apk", "ucenter")).performClick();
        assertEquals(1, listeners.size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void builtInDownloadFailuresAreToldAndLeaveNoFile() throws Exception {
        // A URL the server cannot serve is expected to report 23 with the failure toast.
        actionButton(apk(server.url("/files/missing.apk"), "")).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> events.contains(23));
        assertEquals(app.getString(R.string.m4399ad_message_download_failed), ShadowToast.getTextOfLatestToast());

        // A file that is not an apk is expected to report 22 with the corrupted-file toast.
        Files.write(new File(folder.newFolder("files"), "text.apk").toPath(), "no apk".getBytes());
        actionButton(apk(server.url("/files/text.apk"), "")).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> events.contains(22));
        assertEquals(app.getString(R.string.m4399ad_error_corrupted_apk_file), ShadowToast.getTextOfLatestToast());
        assertEquals("[21, 23, 21, 22]", events.toString());
        // Neither failure leaves a file in the download directory, and no installer is started.
        assertEquals(0, new File(AdManager.getInstance().getDownloadDir()).list().length);
        assertNull(started());
    }
}
