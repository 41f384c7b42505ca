/*
 * Robolectric tests of M4399Ad, built on a fresh activity with ad ids put into the shared
 * SDKParams. setUp disables ads and clears the analytics event list. Because the ad library
 * answers its loads on the main looper, tests call idle() before expecting anything to count as
 * loaded. Results are read from the ads-enabled flag, from log lines under the ad tag and from the
 * recorded analytics events.
 */
package com.welretia.sdk.channel.m4399.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welretia.sdk.IAdsListener;
import com.welretia.sdk.SDKParams;
import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.plugin.WelretiaAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class M4399AdTest {

    /**
     * Suffix every expected analytics event ends with, leading space included.
     */
    private static final String CHANNEL = " {广告渠道=4399game}";
    private final SDKParams params = WelretiaSDK.getInstance().getSDKParams();
    /**
     * The same list for every test, so setUp clears it.
     */
    private final List<String> events = WelretiaAnalytics.getInstance().getEvents();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params.put("M4399_AD_APPID", "app-1");
        params.put("M4399_AD_BANNER", "banner-1");
        params.put("M4399_AD_INTERSTITIAL", "interstitial-1");
        params.put("M4399_AD_VIDEO", "video-1");
        // With "false" the banner is expected at the top of the content view.
        params.put("M4399_AD_BANNER_BOTTOM", "false");
        // Starting disabled lets the init tests see whether init turns ads on.
        WelretiaSDK.getInstance().setAdsEnabled(false);
        events.clear();
    }

    private static void idle() {
        // Runs the load answers the ad library posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String adLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApptuttiSDK4399")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void initEnablesAdsAndPreloadsInterstitialAndVideo() {
        new M4399Ad(activity);
        idle();
        assertTrue(WelretiaSDK.getInstance().isAdsEnabled());
        String log = adLog();
        assertTrue(log, log.contains("appId: app-1") && log.contains("4399广告SDK初始化成功"));
        assertTrue(log, log.contains("插屏广告加载成功") && log.contains("视频广告加载成功"));
    }

    @Test
    public void initWithoutAppIdLeavesAdsDisabled() {
        // An empty app id makes the library's init fail, so ads stay off.
        params.put("M4399_AD_APPID", "");
        new M4399Ad(activity);
        idle();
        assertFalse(WelretiaSDK.getInstance().isAdsEnabled());
        assertTrue(adLog().contains("4399广告SDK初始化失败"));
    }

    @Test
    public void bannerSitsInContentViewAtTopOrBottom() {
        for (String bottom : new String[]{"false", "true"}) {
            params.put("M4399_AD_BANNER_BOTTOM", bottom);
            // Both banners join the same activity's content view; the newest is its last child,
            // which is the one checked.
            new M4399Ad(activity).bannerAd();
            idle();
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            TextView banner = (TextView) content.getChildAt(content.getChildCount() - 1);
            assertEquals("Banner", banner.getText().toString());
            // Masks off the horizontal part, so only top or bottom is compared.
            int vertical = ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
            assertEquals(bottom.equals("true") ? Gravity.BOTTOM : Gravity.TOP, vertical);
        }
        // Each banner shown records one show event.
        assertEquals(Arrays.asList("横幅-展示" + CHANNEL, "横幅-展示" + CHANNEL), events);
    }

    @Test
    public void interstitialShownWhenLoaded() {
        M4399Ad ad = new M4399Ad(activity);
        idle();
        // Loaded during idle(), so showing records one event.
        ad.interstitialAd();
        assertEquals(Arrays.asList("插屏-展示" + CHANNEL), events);
    }

    @Test
    public void interstitialThatFailedToLoadShowsNothing() {
        // An empty interstitial id makes its load fail, so show does nothing.
        params.put("M4399_AD_INTERSTITIAL", "");
        M4399Ad ad = new M4399Ad(activity);
        idle();
        ad.interstitialAd();
        assertTrue(adLog().contains("插屏广告加载失败"));
        assertEquals(0, events.size());
    }

    @Test
    public void rewardedVideoTellsListenerLoadedAndComplete() {
        final List<String> told = new ArrayList<>();
        IAdsListener listener = new IAdsListener() {
            @Override
            public void onAdsLoaded() {
                told.add("loaded");
            }

            @Override
            public void onAdsComplete() {
                told.add("complete");
            }
        };
        M4399Ad ad = new M4399Ad(activity);
        ad.rewardedVideoAd(listener); // still loading: the listener is told when it is ready
        idle();
        // Now loaded, this call plays the video. The listener got "loaded" once, when the load
        // finished during idle(); this call adds only "complete".
        ad.rewardedVideoAd(listener);
        assertEquals(Arrays.asList("loaded", "complete"), told);
        assertEquals(Arrays.asList("激励-展示" + CHANNEL, "激励-完整播放" + CHANNEL), events);
    }
}
