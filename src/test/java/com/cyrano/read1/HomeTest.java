/*
 * Covers MainActivity's home tab and the screens it opens, in Robolectric against BackendServer.
 * The tests cover the version check at start, tab switching and leaving on a second back, the 推荐
 * page's sections, ads, the five-star and picked-article lists with paging, the category list, and
 * both web tabs with their JavaScript bridges. They also cover unreachable or odd answers and what
 * is torn down on leaving. Helpers reach pages through two nested FragmentPagerAdapters and wait
 * until a page's layout_normal is visible before acting. Started screens are read from
 * Robolectric's recorded intents. Tests that change the server's version or the read1.server
 * property put them back in finally, so later tests see the defaults.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrano.jcrb.advertising.AdvertisingWebviewActivity;
import com.cyrano.zyyd_new.activity.FiveStarActivity;
import com.cyrano.zyyd_new.activity.HotListenActivity;
import com.cyrano.zyyd_new.activity.MagazinePickedArticleActivity;
import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.adapter.ListenGridViewAdapter;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineListActivity;
import com.cyrano.zyyd_new.person.activity.SMSCodeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The home tab's jobs (J1-J7, J19, J20), run from MainActivity against the back-end stand-in. */
public class HomeTest extends AppTest {
    /**
     * Set by openTab and by tests that launch MainActivity; next and startedFrom read started
     * intents from it.
     */
    private MainActivity main;

    private static View page(MainActivity main, int i) { // 0 推荐, 1 杂志, 2 听书, 3 活动, 4 发现
        // This works only while getItem returns the fragment instance actually in use; a fresh
        // instance would have no view yet and getView would be null.
        Fragment home = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager_main)).getAdapter()).getItem(0);
        return ((FragmentPagerAdapter) ((ViewPager) home.getView().findViewById(R.id.viewpager_firstpage)).getAdapter()).getItem(i).getView();
    }

    private View openTab(int tab, int i) {
        // A new MainActivity is launched on each call, replacing the field; the page is returned
        // without waiting for its content.
        main = launch(MainActivity.class, null);
        main.findViewById(tab).performClick();
        return page(main, i);
    }

    private static boolean shown(View root) {
        // A visible layout_normal means content is on show rather than loading or the error view.
        return root.findViewById(R.id.layout_normal).getVisibility() == View.VISIBLE;
    }

    private static View fiveStarSlot(View root, int i) { // slot i of the first five-star page
        ViewGroup pager = (ViewGroup) root.findViewById(R.id.viewpager_magazine_star);
        // Returns null while the five-star pager has no pages yet, so callers can poll it in
        // waitFor; i picks one of the four slot layouts.
        return pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(new int[]{R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4}[i]);
    }

    private View startHome() { // the 推荐 page once every section and the five-star page show
        View root = openTab(R.id.txt_recommend, 0);
        // The five-star page loads apart from the rest of 推荐, so its own layout_normal is also
        // awaited.
        waitFor(() -> shown(root) && fiveStarSlot(root, 0) != null && shown((View) fiveStarSlot(root, 0).getParent()));
        return root;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AdapterView<?> list(View root, int id) {
        View view = root.findViewById(id);
        // A PullToRefreshBase wraps the list, so the inner refreshable view is what holds the
        // rows.
        return (AdapterView<?>) (view instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) view).getRefreshableView() : view);
    }

    private static void click(AdapterView<?> list, int position) {
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted; for example, position 12 with row 10 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper(); // the dialog calls its listener from the looper
    }

    private static void pull(View view) { // a finger pulls up from the end, then answers and delayed toasts arrive
        fingerPull((PullToRefreshBase<?>) view, true);
        // Moves the looper clock forward one second so posts delayed by up to a second, such as
        // the end-of-list toast, have run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void j1ForcedNewerVersionAsksToUpdate() {
        BackendServer.setVersion("2.0", "1", "http://downloads.example/read1.apk");
        try {
            main = launch(MainActivity.class, null);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("发现新版本，不升级将不能使用，是否升级？", shadowOf(dialog).getTitle().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("http://downloads.example/read1.apk", next(main).getDataString()); // ACTION_VIEW: the browser

            // An address of a single space counts as empty, which produces the toast checked
            // below.
            BackendServer.setVersion("2.0", "1", " ");
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                main = launch(MainActivity.class, null);
                // Each launch must bring a dialog other than the previous one; the identity
                // comparison tells them apart.
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
                press(ShadowAlertDialog.getLatestAlertDialog(), button);
            }
            assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast()); // 确定 with no address
            assertTrue(main.isFinishing()); // 取消
        } finally {
            BackendServer.setVersion("1.0", "0", "");
        }
    }

    @Test
    public void j1OnlyAForcedNewerVersionAsks() {
        try {
            // Only 2.0 flagged 1 brought a dialog above; here a newer unflagged version and
            // flagged versions 1.0 and 0.9 must not.
            for (String[] version : new String[][]{{"2.0", "0"}, {"1.0", "1"}, {"0.9", "1"}}) {
                BackendServer.setVersion(version[0], version[1], "http://downloads.example/read1.apk");
                int logs = ShadowLog.getLogsForTag("MainActivity").size(); // its onSuccess logs the answer
                launch(MainActivity.class, null);
                // Waiting for a new log line shows the answer was handled, so the missing dialog
                // is not just a slow answer.
                waitFor(() -> ShadowLog.getLogsForTag("MainActivity").size() > logs);
                assertNull(version[0] + "/" + version[1], ShadowAlertDialog.getLatestAlertDialog());
            }
        } finally {
            BackendServer.setVersion("1.0", "0", "");
        }
    }

    @Test
    public void j1WelcomeShowsOnceAfterRegistering() {
        String phone = "13900000077";
        var sms = launch(SMSCodeActivity.class, new Intent().putExtra("phoneNum", phone).putExtra("title", "注册"));
        // The code the server generated for this phone is read back and typed into the form.
        waitFor(() -> server.smsCodeOf(phone) != null);
        ((TextView) sms.findViewById(R.id.edit_sms_code)).setText(server.smsCodeOf(phone));
        ((TextView) sms.findViewById(R.id.edit_psd)).setText("abc123");
        sms.findViewById(R.id.btn_ensure).performClick();
        // peek leaves the intent queued, so next takes it on the line below.
        waitFor(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent home = next(sms);
        assertTrue(home.getBooleanExtra("isFirstLogin", false));
        launch(MainActivity.class, home);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注册成功，欢迎使用！", shadowOf(welcome).getMessage().toString());
        press(welcome, DialogInterface.BUTTON_POSITIVE);
        launch(MainActivity.class, null); // the next start, logged in, greets no more
        // Identity with the welcome dialog shows that no new dialog appeared on the second launch.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == welcome);
    }

    @Test
    public void j2TopTabsSwitchPagesAndColoursAndBackTwiceLeaves() {
        main = launch(MainActivity.class, null);
        ViewPager pages = (ViewPager) main.findViewById(R.id.viewpager_firstpage);
        int[] tabs = {R.id.txt_recommend, R.id.txt_magazine, R.id.txt_listen, R.id.txt_active, R.id.txt_found};
        // Tabs are visited out of order, so every click moves the pager to a different page.
        for (int i : new int[]{4, 1, 3, 2, 0}) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pages.getCurrentItem());
            for (int t = 0; t < tabs.length; t++) {
                // Only the chosen tab is red, #F44336; all others are grey, #656565.
                assertEquals(Color.parseColor(t == i ? "#F44336" : "#656565"), ((TextView) main.findViewById(tabs[t])).getCurrentTextColor());
            }
        }
        main.onBackPressed();
        assertEquals("再按一次退出中邮阅读", ShadowToast.getTextOfLatestToast());
        // The first back only warns; the activity keeps running.
        assertFalse(main.isFinishing());
        assertEquals(0, exitStatusOf(main::onBackPressed)); // System.exit must not end the test run
        // The second back finishes the activity and starts the home screen.
        assertTrue(main.isFinishing() && next(main).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void j3RecommendPageShowsItsSectionsAndEachOpensItsScreen() {
        View root = startHome();
        assertEquals("养生之道", text(fiveStarSlot(root, 2), R.id.txt_title));
        // The first five-star page has four slots; with three magazines, the fourth slot stays
        // invisible.
        assertEquals(View.INVISIBLE, fiveStarSlot(root, 3).getVisibility()); // three magazines on a page of four
        var picked = list(root, R.id.listview_pickedmagazine);
        var hot = list(root, R.id.listview_hotlisten);
        var health = list(root, R.id.listview_health_article);
        // Counts are child views: five picked articles, nine audiobooks, one health article.
        assertEquals(5, picked.getChildCount());
        assertEquals(9, hot.getChildCount());
        assertEquals(1, health.getChildCount());

        click(picked, 2);
        assertEquals(2, startedFrom(main, MagazineArticleReadActivity.class).getIntExtra("position", -1));
        click(health, 0);
        assertEquals("冬季进补有讲究", ((MagazineArticleListInfo) ((List<?>) startedFrom(main, MagazineArticleReadActivity.class).getSerializableExtra("magazine_articles")).get(0)).getTitle());
        // Hot audiobooks are clicked as child views, since their cells handle clicks themselves
        // rather than through the item click used above.
        hot.getChildAt(4).performClick();
        assertEquals("红楼梦", ((ListenItemInfo) startedFrom(main, ListenDirectoryActivity.class).getSerializableExtra("ListenItemInfo")).getItem_name());
        fiveStarSlot(root, 1).performClick();
        assertEquals("1202", ((MagazineListInfo) startedFrom(main, MagazineDirectoryActivity.class).getSerializableExtra("magazineListInfo")).getLastest_id());
        int[] more = {R.id.include_module_fivestar, R.id.include_module_pickedmagazine, R.id.include_module_health, R.id.include_module_hotlisten};
        Class<?>[] screens = {FiveStarActivity.class, MagazinePickedArticleActivity.class, MagazinePickedArticleActivity.class, HotListenActivity.class};
        // Picked and health both open MagazinePickedArticleActivity; only the health link, index
        // 2, sets isHealthArticle.
        for (int i = 0; i < 4; i++) { // the "more" links
            root.findViewById(more[i]).findViewById(R.id.text_more).performClick();
            assertEquals(i == 2, startedFrom(main, screens[i]).getBooleanExtra("isHealthArticle", false));
        }
    }

    @Test
    public void j4AdsOpenTheMagazineDirectoryOrTheirWebPage() {
        ViewPager ads = (ViewPager) startHome().findViewById(R.id.viewpager_ad);
        ads.getChildAt(0).performClick(); // type 1, category 2: 环球视野's newest issue
        Intent directory = startedFrom(main, MagazineDirectoryActivity.class);
        assertEquals("1102", ((MagazineListInfo) directory.getSerializableExtra("magazineListInfo")).getLastest_id());
        var issue = launch(MagazineDirectoryActivity.class, directory);
        // The directory's title comes from its own request, so the test waits for it.
        waitFor(() -> "环球视野".equals(text(issue, R.id.img_magazine_name)));
        ads.getChildAt(1).performClick(); // type 2: a web page
        assertEquals("http://m.magazine.example/find/activity", startedFrom(main, AdvertisingWebviewActivity.class).getStringExtra("ADVERTISING_URL"));
    }

    @Test
    public void j5FiveStarListSaysWhenThereIsNoMoreAndOpensTheDirectory() {
        var fiveStar = launch(FiveStarActivity.class, null); // the intent of J3's 五星名刊 "more"
        View pull = fiveStar.findViewById(R.id.layout_normal);
        var rows = list(fiveStar.getWindow().getDecorView(), R.id.layout_normal);
        // getCount counts the header and footer as well as the three rows.
        waitFor(() -> shown(fiveStar.getWindow().getDecorView()) && rows.getCount() == 5); // header, 3 rows, footer
        int once = ShadowLog.getLogsForTag("FiveStarActivity").size(); // an arrival logs the answer and its rows
        pull(pull); // all three shown: no request, the end is told
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
        // An unchanged log count shows the pull sent no request.
        assertEquals(once, ShadowLog.getLogsForTag("FiveStarActivity").size());
        // Position 3 is the third row, after the header, and belongs to magazine 13.
        click(rows, 3);
        assertEquals("13", ((MagazineListInfo) next(fiveStar).getSerializableExtra("magazineListInfo")).getMagazine_id());
    }

    @Test
    public void j6MagazinesByCategory() {
        View root = openTab(R.id.txt_magazine, 1);
        // The category buttons are children of the horizontal list's first child; two categories
        // are expected.
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.horizontalListView_magazine_class)).getChildAt(0);
        waitFor(() -> shown(root) && strip.getChildCount() == 2);
        strip.getChildAt(0).performClick();
        var classList = open(main, MagazineListActivity.class);
        var rows = list(classList.getWindow().getDecorView(), R.id.listview_magzine_list);
        waitFor(() -> rows.getChildCount() == 4); // header, 环球视野, 财经观察, footer
        assertEquals("时政财经", text(classList, R.id.txt_title));
        pull(classList.findViewById(R.id.listview_magzine_list)); // page 1 of 1: the end is told
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
        click(rows, 1);
        assertEquals("11", ((MagazineListInfo) next(classList).getSerializableExtra("magazineListInfo")).getMagazine_id());
    }

    @Test
    public void j7PickedArticlesOnTheMagazineTabPageByPullingUp() {
        View root = openTab(R.id.txt_magazine, 1);
        var picked = list(root, R.id.listView_artcles_picked);
        waitFor(() -> shown(root) && picked.getChildCount() == 5); // five of the first ten
        pull(root.findViewById(R.id.layout_normal));
        // The second page adds the rest, giving 12 picked children; the row at position 11 comes
        // from it.
        waitFor(() -> picked.getChildCount() == 12); // the second and last page
        click(picked, 11);
        var reader = open(main, MagazineArticleReadActivity.class);
        // A row from the second page opens the reader with page_num 2.
        assertEquals(2, reader.getIntent().getIntExtra("page_num", 0));
        waitFor(() -> "人工智能走进课堂".equals(text(reader, R.id.txt_article_title)));
    }

    @Test
    public void j7PickedArticleListPagesToItsEnd() {
        var picked = launch(MagazinePickedArticleActivity.class, null); // J3's 精选文章 "more"
        View pull = picked.findViewById(R.id.layout_normal);
        var rows = list(picked.getWindow().getDecorView(), R.id.layout_normal);
        waitFor(() -> rows.getCount() == 12); // ten rows, header and footer
        pull(pull);
        // Waiting for the refresh to end as well lets the second pull start from an idle view.
        waitFor(() -> rows.getCount() == 14 && !((PullToRefreshBase<?>) pull).isRefreshing());
        pull(pull);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
        assertEquals(14, rows.getCount());
        click(rows, 12);
        // Row 12 maps to article position 11 because position 0 is the header.
        assertEquals(11, next(picked).getIntExtra("position", -1)); // the last row (header first)
    }

    @Test
    public void j19j20WebTabsLoadTheirPagesAndTheirBridgesOpenScreens() throws Exception {
        WebView active = (WebView) openTab(R.id.txt_active, 3).findViewById(R.id.webview_only);
        assertEquals("http://m.magazine.example/find/activity", shadowOf(active).getLastLoadedUrl());
        // The bridge is registered under the name get and called reflectively, as page JavaScript
        // would call it.
        Object bridge = shadowOf(active).getJavascriptInterface("get");
        bridge.getClass().getMethod("getUrl", String.class).invoke(bridge, "http://m.magazine.example/ad/7");
        assertEquals("http://m.magazine.example/ad/7", startedFrom(main, AdvertisingWebviewActivity.class).getStringExtra("ADVERTISING_URL"));

        main.findViewById(R.id.txt_found).performClick();
        WebView web = (WebView) page(main, 4).findViewById(R.id.webview_only);
        assertEquals("http://m.reader.example/find/index", shadowOf(web).getLastLoadedUrl());
        bridge = shadowOf(web).getJavascriptInterface("get");
        var getInfo = bridge.getClass().getMethod("getInfo", int.class, int.class, int.class);
        // getInfo with type 3 opens an audiobook album; with type 2 and magazine 13, it opens
        // issue 1302.
        getInfo.invoke(bridge, 206, 3, 0); // an audiobook
        var album = open(main, ListenDirectoryActivity.class);
        waitFor(() -> "中国通史".equals(text(album, R.id.txt_title)));
        getInfo.invoke(bridge, 1302, 2, 13); // an issue of a magazine
        var issue = open(main, MagazineDirectoryActivity.class);
        waitFor(() -> "养生之道".equals(text(issue, R.id.img_magazine_name)));
        bridge.getClass().getMethod("getUrl", String.class).invoke(bridge, "http://m.reader.example/ad/3");
        assertEquals("http://m.reader.example/ad/3", startedFrom(main, AdvertisingWebviewActivity.class).getStringExtra("ADVERTISING_URL"));
    }

    @Test
    public void hotAudiobooksFewerThanNineShowWithoutACrash() {
        ListenGridViewAdapter grid = new ListenGridViewAdapter(RuntimeEnvironment.getApplication());
        // Nine is passed with only three items; the count must follow the list, or the grid would
        // ask for cells that do not exist.
        grid.addData(Arrays.asList(new ListenItemInfo(), new ListenItemInfo(), new ListenItemInfo()), 9); // a short answer
        assertEquals(3, grid.getCount()); // a GridView asks getView for every counted cell
    }

    @Test
    public void unreachableServerShowsTheErrorViewATapRetriesAndLeavingDropsEveryReceiver() {
        String server = System.getProperty("read1.server");
        // Nothing listens on port 1, so every request fails and the 推荐 page shows its error view.
        System.setProperty("read1.server", "http://127.0.0.1:1");
        var app = Robolectric.buildActivity(MainActivity.class).setup();
        View root = page(app.get(), 0);
        View error = root.findViewById(R.id.layout_error);
        try {
            waitFor(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            // The address is restored before the tap, so the retry reaches the server.
            System.setProperty("read1.server", server);
        }
        assertFalse(shown(root));
        error.performClick();
        waitFor(() -> shown(root) && list(root, R.id.listview_hotlisten).getChildCount() == 9);
        assertEquals(View.GONE, error.getVisibility());
        // After destroy, no NotifyBroadcastReceiver may remain, including one registered a second
        // time by the retry.
        app.pause().stop().destroy(); // the 推荐 page (retried) and the 杂志 page register article receivers
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof NotifyBroadcastReceiver);
        }
    }

    @Test
    public void j19j20WebTabsKeepTheirOwnPagesInsideAndOpenOtherSitesInTheBrowser() {
        View active = openTab(R.id.txt_active, 3);
        main.findViewById(R.id.txt_found).performClick();
        String[][] sites = {{"http://m.magazine.example/find/more", "http://news.example/a"}, {"http://m.reader.example/find/list", "http://shop.example/b"}};
        View[] pages = {active, page(main, 4)};
        for (int i = 0; i < 2; i++) { // issue 23: a page's link to another site leaves the bridge's WebView
            WebView web = (WebView) pages[i].findViewById(R.id.webview_only);
            // A link on the tab's own site returns false and stays in the WebView; another site
            // returns true and goes out as an ACTION_VIEW intent.
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sites[i][0]));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sites[i][1]));
            Intent browser = next(main);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(sites[i][1], browser.getDataString());
        }
    }

    @Test
    public void leavingTheHomeStopsTheAdTimer() throws Exception {
        var app = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = ((FragmentPagerAdapter) ((ViewPager) app.get().findViewById(R.id.viewpager_main)).getAdapter()).getItem(0);
        Fragment child = ((FragmentPagerAdapter) ((ViewPager) home.getView().findViewById(R.id.viewpager_firstpage)).getAdapter()).getItem(0);
        app.pause().stop().destroy();
        // The ad Timer is reached through its private field on the 推荐 fragment, which is read
        // after destroy.
        var field = child.getClass().getDeclaredField("timer");
        field.setAccessible(true);
        try { // issue 23: a cancelled Timer takes no more tasks, and its thread ends
            ((java.util.Timer) field.get(child)).schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the ad timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void fiveStarRefreshAnsweredWithAnotherStatusShowsTheErrorView() {
        var fiveStar = launch(FiveStarActivity.class, null);
        View root = fiveStar.getWindow().getDecorView();
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) fiveStar.findViewById(R.id.layout_normal);
        waitFor(() -> shown(root));
        // Every request in the block is answered with status 101, so the refresh must end on the
        // error view with its indicator stopped.
        whileAnswering("{\"result\":{\"status_info\":{\"status_code\":101,\"status_message\":\"x\"}}}", () -> {
            fingerPull(pull, false); // issue 23: the refresh ends on the error view
            waitFor(() -> root.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE && !pull.isRefreshing());
        });
    }

    /** Issue 31: a five-star page answered with a body of another shape ends its loading on its error view. */
    @Test
    public void aFiveStarPageAnsweredWithAnUnreadableBodyShowsItsErrorView() {
        logIn("13800000001", "abc123"); // the pages then send the user id, which the five-star list leaves out
        // The handler sees every request, decodes its form body and chooses a reply.
        whileAnswering(exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String param = java.net.URLDecoder.decode(new String(request, java.nio.charset.StandardCharsets.UTF_8), "UTF-8");
            byte[] reply;
            // Only the five-star request carrying user_id gets columndetail as an object, where
            // the shape used in FollowTest is a list.
            if (param.contains("fivestar") && param.contains("user_id")) {
                reply = "{\"result\":{\"status_info\":{\"status_code\":100},\"column_info\":{\"columndetail\":{}}}}".getBytes();
            } else { // the rest goes on to the stand-in
                // Any other request is forwarded to the server with the same method, path and
                // body, and its reply is passed on.
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + exchange.getRequestURI()).openConnection();
                c.setRequestMethod(exchange.getRequestMethod());
                // A body is written only when there is one, since a request without a body has
                // nothing to send.
                if (request.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(request);
                }
                reply = c.getInputStream().readAllBytes();
            }
            // The status is always 200, so only the body's shape differs from a normal answer.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        }, () -> {
            View root = openTab(R.id.txt_recommend, 0);
            waitFor(() -> fiveStarSlot(root, 0) != null);
            View page = ((ViewGroup) root.findViewById(R.id.viewpager_magazine_star)).getChildAt(0);
            // The error view checked belongs to the five-star page, not to the whole 推荐 page.
            waitFor(() -> page.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        });
    }
}
