/*
 * Robolectric tests of the game details page for an apk ad. Each test starts a test server in a
 * temporary folder and inits AdManager against it. The page is opened either from a played ad's
 * info bar or by preparing a material directly. The tests check the fade-in, size and download
 * count formatting, labels and thumbnails, the screenshot gallery with its indicator, and the
 * two-step back behavior.
 */
package cn.m4399.ad.ad4399.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdManager;
import cn.m4399.ad.advert.action.TargetActionTest;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The server serves from this test's temporary folder and is stopped in tearDown.
        server = new StandInServer(folder.getRoot());
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), server.url("/ad"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String material(long size, long downloads) {
        // Builds the JSON fragment with single quotes, which org.json accepts. It has two labels
        // and six screenshots, and its size and downloads come from the arguments.
        return "'impressDetails':true,'action':{'actionType':6,'appInfo':{'name':'Game','size':" + size + ",'downloads':" + downloads + ",'labels':['RPG','Online'],'desc':'',"
                + "'screenshots':['1','2','3','4','5','6']}}";
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms, so animations and delayed tasks due in that time
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private GameDetailsActivity open(long downloads) throws Exception {
        // The material has an empty video object and size 0; setup takes the activity through
        // create, start, resume and visible, and idle(250) lets the fade-in end.
        AdManager.getInstance().prepare(new VideoMaterial4399(new JSONObject("{'video':{}," + material(0, downloads) + "}")), null, false, null);
        GameDetailsActivity page = Robolectric.buildActivity(GameDetailsActivity.class).setup().get();
        idle(250);
        return page;
    }

    @Test
    public void infoBarOfAnApkAdOpensItsDetailsPage() throws Exception {
        Activity player = TargetActionTest.showAd(server, folder.getRoot(), "details", material(5242880, 25000));
        // Clicking the shared info bar starts the details page; the test builds it from the intent
        // the player started.
        player.findViewById(R.id.m4399ad_id_ad_action_container_shared).performClick();
        ActivityController<GameDetailsActivity> controller = Robolectric.buildActivity(GameDetailsActivity.class,
                shadowOf(player).getNextStartedActivity()).create();
        Activity page = controller.get();
        View content = page.findViewById(android.R.id.content);
        // Right after create, the content is fully transparent because the fade has not run.
        assertEquals(0f, content.getAlpha(), 0f);
        controller.start().resume().visible();
        idle(250);
        // 250 ms after becoming visible, the fade has reached full opacity.
        assertEquals(1f, content.getAlpha(), 0f);

        assertEquals("Game", text(page, R.id.m4399ad_id_tv_target_name));
        // 5242880 bytes is 5 × 1024 × 1024, shown as "5.0 MB".
        assertEquals("5.0 MB", text(page, R.id.m4399ad_id_tv_target_apk_size));
        // 25000 downloads is shown as 2.5 units of ten thousand.
        assertEquals("2.5 × 10k downloads", text(page, R.id.m4399ad_id_tv_target_download_amount));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.m4399ad_id_ll_target_labels_container)).getChildCount());
        // Six screenshot URLs are expected to give five thumbnails in the container.
        assertEquals(5, ((ViewGroup) page.findViewById(R.id.m4399ad_id_ll_target_screenshot_container)).getChildCount());

        page.findViewById(R.id.m4399ad_id_btn_ad_action).performClick();
        // The action button asks for confirmation in a dialog before acting.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void downloadCountIsRawBelowTenThousand() throws Exception {
        // 9999 is the largest count kept raw; 10000 and above use the ten-thousand form.
        assertEquals("9999 downloads", text(open(9999), R.id.m4399ad_id_tv_target_download_amount));
    }

    @Test
    public void thumbnailOpensTheGalleryAtItsPageAndBackClosesGalleryThenPage() throws Exception {
        GameDetailsActivity page = open(0);
        ((ViewGroup) page.findViewById(R.id.m4399ad_id_ll_target_screenshot_container)).getChildAt(2).performClick();
        View gallery = page.findViewById(R.id.m4399ad_id_fl_target_screenshot_container);
        ViewPager pager = (ViewPager) page.findViewById(R.id.m4399ad_id_target_screenshot_gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/6", text(page, R.id.m4399ad_id_target_screenshot_indicator));
        // The indicator follows paging: index 5 shows "6/6".
        pager.setCurrentItem(5);
        assertEquals("6/6", text(page, R.id.m4399ad_id_target_screenshot_indicator));

        // The first back press only closes the gallery and leaves the page open.
        page.onBackPressed();
        assertEquals(View.GONE, gallery.getVisibility());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // The second back press hides the content at once and finishes only after the fade, so
        // finishing is checked 200 ms later.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.m4399ad_id_ll_detail_content).getVisibility());
        idle(200);
        assertTrue(page.isFinishing());
    }
}
