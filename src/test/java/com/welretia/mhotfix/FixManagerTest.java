/*
 * Robolectric tests of FixManager's hot-fix flow, driven through a StandInServer that serves files
 * written into the temporary folder. Each test writes the JSON answer for the check URL (fix.json)
 * and any patch or apk files, calls init, and then polls until the expected FixManager log line or
 * started activity appears. setUp registers the activity as the launcher, so a restart intent can
 * name it. It also wraps the activity in a Context whose class loader is a PathClassLoader over an
 * empty app.apk, so a loaded patch shows up in that loader's path list. SDKParams, the preferences
 * and FileProvider's cache are shared across tests, so setUp and tearDown reset the parts the
 * tests depend on.
 */
package com.welretia.mhotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.welretia.sdk.SDKParams;
import com.welretia.sdk.WelretiaSDK;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FixManagerTest {

    /**
     * A fresh folder for each test: it is the server's file root, holds app.apk and is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The SDK singleton's params outlive a test, so setUp rewrites every key the tests read.
     */
    private final SDKParams params = WelretiaSDK.getInstance().getSDKParams();
    private StandInServer server;
    private Activity activity;
    /** The app on a device: its class loader is a dex class loader. */
    private Context app;
    /**
     * Kept as a field so tests can read its path list after a patch has been put in front of
     * app.apk.
     */
    private PathClassLoader appLoader;

    @Before
    public void setUp() throws Exception {
        // Files that serve() writes under the folder root are what this server answers with;
        // url(path) gives their address.
        server = new StandInServer(folder.getRoot());
        // The assertions read FixManager's log lines, so the fix log is switched on.
        params.put("OpenFixLog", "true");
        params.put("FixCheckUrl", server.url("/fix"));
        // Clears the hash set by matchingSignatureMeansNoApkUpdate; with no hash, the apk test
        // expects the signature to count as changed.
        params.put("FixSignatureSha256", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = activity.getComponentName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered for MAIN/LAUNCHER, so a lookup of the package's launcher
        // finds it; the restart test expects the restart intent to name this component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // An empty file is enough here, because only the loader's path list is inspected;
        // PathClassLoader.toString lists each entry as a zip file.
        appLoader = new PathClassLoader(folder.newFile("app.apk").getPath(), getClass().getClassLoader());
        // Only getClassLoader changes; waitingPatchFailsWithoutDexClassLoader passes the bare
        // activity instead, whose loader is Robolectric's.
        app = new ContextWrapper(activity) {
            @Override
            public ClassLoader getClassLoader() {
                return appLoader;
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // FileProvider keeps the first files folder it saw; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection before it is cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes content as UTF-8 at a path relative to the server root and creates subfolders; for
     * example, "files/all.jar" is then served at url("/files/all.jar").
     */
    private void serve(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the digest as a positive BigInteger and pads it with zeros to the given width in
     * lower-case hex. An MD5 whose first byte is 0x00 would otherwise print fewer than 32 digits.
     */
    private static String hex(String algorithm, byte[] data, int digits) throws Exception {
        return String.format("%0" + digits + "x", new BigInteger(1, MessageDigest.getInstance(algorithm).digest(data)));
    }

    private static String md5(String content) throws Exception {
        return hex("MD5", content.getBytes(StandardCharsets.UTF_8), 32);
    }

    /**
     * Joins every message logged under the FixManager tag, one per line; the waits and assertions
     * search this text.
     */
    private static String fixLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FixManager")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    /**
     * Polls for up to 10 seconds. Each round runs the tasks queued on the main looper and then
     * sleeps 20 ms so the download worker can progress. On timeout, the failure message carries
     * the fix log.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out; log:\n" + fixLog(), System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void waitForLog(final String text) throws Exception {
        waitFor(() -> fixLog().contains(text));
    }

    private Intent waitForStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array (a
        // lambda can only write through an effectively final reference).
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The path where FixUtils expects a downloaded file; the tests put files there or check for
     * them there.
     */
    private File downloaded(String name) {
        return FixUtils.downloadedFile(activity, name);
    }

    @Test
    public void initAppliesWaitingPatchThenChecksServer() throws Exception {
        // The download folder does not exist yet in a new app folder.
        downloaded("waiting.jar").getParentFile().mkdirs();
        Files.write(downloaded("waiting.jar").toPath(), "patch".getBytes());
        // commit writes synchronously, so init already sees the waiting patch.
        FixUtils.prefs(activity).edit().putString("Fix_All", "waiting.jar").commit();
        serve("fix.json", "{}");
        FixManager.getInstance().init(app);
        // The check result is logged after the patch load, so once it appears, both later
        // assertions can be made.
        waitForLog("不需要修复或返回的参数有误:{}");
        assertTrue(fixLog().contains("修复成功，检查后台有无修复文件"));
        // The patch comes before app.apk, so its classes are found first.
        assertTrue(appLoader.toString().contains("[zip file \"" + downloaded("waiting.jar") + "\", zip file \""
                + new File(folder.getRoot(), "app.apk") + "\"]"));
    }

    @Test
    public void waitingPatchFailsWithoutDexClassLoader() throws Exception {
        downloaded("waiting.jar").getParentFile().mkdirs();
        Files.write(downloaded("waiting.jar").toPath(), "patch".getBytes());
        FixUtils.prefs(activity).edit().putString("Fix_All", "waiting.jar").commit();
        // The activity's own loader is not a PathClassLoader, so the test expects the
        // IllegalStateException to be logged and the fix to fail.
        FixManager.getInstance().init(activity);
        waitForLog("修复失败");
        assertTrue(fixLog().contains("补丁加载失败:java.lang.IllegalStateException: 应用的类加载器不是dex类加载器"));
    }

    @Test
    public void patchesDownloadedVerifiedThenAppRestartedAndPatched() throws Exception {
        serve("files/all.jar", "all");
        serve("files/single.jar", "single");
        // The "version" entry should end up as Fix_All and the "channel" entry as Fix_Single;
        // channel's MD5 is sent in upper case to show the check ignores case.
        serve("fix.json", "{\"version\":{\"file\":\"" + server.url("/files/all.jar") + "\",\"md5\":\"" + md5("all")
                + "\"},\"channel\":{\"file\":\"" + server.url("/files/single.jar") + "\",\"md5\":\""
                + md5("single").toUpperCase() + "\"}}");
        FixManager.getInstance().init(app);
        // Both files must download and verify before the launcher activity is restarted with
        // CLEAR_TOP; the patches load afterwards.
        Intent restart = waitForStartedActivity();
        assertEquals(activity.getComponentName(), restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        waitForLog("重启后修复成功");
        assertEquals("all.jar", FixUtils.prefs(activity).getString("Fix_All", null));
        assertEquals("single.jar", FixUtils.prefs(activity).getString("Fix_Single", null));
        assertTrue(fixLog().contains("补丁已加载:[" + downloaded("all.jar") + ", " + downloaded("single.jar") + "]"));
    }

    @Test
    public void patchWithWrongMd5IsDeletedAndNotApplied() throws Exception {
        serve("files/bad.jar", "tampered");
        // bad.jar is served with the MD5 of "all", so verification must fail.
        serve("fix.json", "{\"version\":{\"file\":\"" + server.url("/files/bad.jar") + "\",\"md5\":\"" + md5("all") + "\"}}");
        FixManager.getInstance().init(app);
        waitForLog("version_MD5验证失败");
        // Gives any step that would follow the failure time to run before asserting it did not.
        Thread.sleep(200);
        assertFalse(downloaded("bad.jar").exists());
        assertNull(FixUtils.prefs(activity).getString("Fix_All", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadMeansNoRestart() throws Exception {
        serve("files/all.jar", "all");
        // missing.jar is never written, so that download fails while version still verifies; one
        // failed download is enough to stop the restart.
        serve("fix.json", "{\"version\":{\"file\":\"" + server.url("/files/all.jar") + "\",\"md5\":\"" + md5("all")
                + "\"},\"channel\":{\"file\":\"" + server.url("/files/missing.jar") + "\",\"md5\":\"00\"}}");
        FixManager.getInstance().init(app);
        waitForLog("下载失败");
        waitForLog("version_MD5验证通过");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changedSignatureHandsDownloadedApkToInstaller() throws Exception {
        serve("files/app.apk", "apk");
        serve("files/all.jar", "all");
        // The apk entry has no MD5, and no signature hash is set, so the downloaded apk should go
        // to the installer through FileProvider. all.jar is expected not to remain in the download
        // folder.
        serve("fix.json", "{\"apk\":{\"file\":\"" + server.url("/files/app.apk") + "\"},\"version\":{\"file\":\""
                + server.url("/files/all.jar") + "\",\"md5\":\"" + md5("all") + "\"}}");
        FixManager.getInstance().init(app);
        Intent install = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.m4399.ad.FileProvider/files/download/app.apk", install.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertTrue(downloaded("app.apk").isFile());
        assertFalse(downloaded("all.jar").exists());
    }

    @Test
    public void matchingSignatureMeansNoApkUpdate() throws Exception {
        // Gives the package a single signature whose bytes are 10, 11, 12 (hex "0a0b0c"). The
        // param holds the upper-case SHA-256 of those same bytes, so the two match.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        params.put("FixSignatureSha256", hex("SHA-256", new byte[]{10, 11, 12}, 64).toUpperCase());
        serve("files/app.apk", "apk");
        serve("fix.json", "{\"apk\":{\"file\":\"" + server.url("/files/app.apk") + "\"}}");
        FixManager.getInstance().init(app);
        waitForLog("需要更新apk");
        // Waits and drains the main looper so that a download or install, had one started, would
        // show up before the negative checks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fixLog().contains("检测到签名被修改"));
        assertFalse(downloaded("app.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedCheckOnlyLogs() throws Exception {
        // No fix.json is written, so the check URL answers 404; only the error should be logged.
        FixManager.getInstance().init(app);
        waitForLog("请求错误HTTP 404");
        assertFalse(fixLog().contains("收到的参数"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
