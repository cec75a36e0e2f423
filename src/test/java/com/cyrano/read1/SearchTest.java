/*
 * Tests searching: the three magnifiers open SearchActivity, a bubble or a typed keyword opens
 * SearchActivityContent, and its pager shows four result pages chosen through the radio group.
 * search, searchAgain and page hold the shared steps. search types a keyword and launches the
 * results from the intent SearchActivity started; searchAgain waits until the pager's adapter
 * object is replaced; page taps a tab and waits for that fragment's view. The tests cover results
 * and navigation, the empty box, a keyword with no match, failed searches and their retries, and
 * pull-up paging that ends without losing rows. Tests that point read1.server elsewhere restore it
 * in finally.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.search.SearchActivity;
import com.cyrano.zyyd_new.search.SearchActivityContent;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class SearchTest extends AppTest {

    @Test
    public void searchFromTheMagnifiersShowsResultsByTypeAndOpensThem() {
        MainActivity main = launch(MainActivity.class, null);
        // The three buttons are all found in the main activity's view tree, and each tap queues
        // one started intent.
        for (int id : new int[]{R.id.search_button, R.id.img_search, R.id.imageview_search}) { // 关注, 下载, 首页
            main.findViewById(id).performClick();
        }
        Intent open = null;
        // Started intents are read in order, so all three must be SearchActivity; the last one is
        // kept to launch it.
        for (int i = 0; i < 3; i++) {
            open = shadowOf(main).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        }
        SearchActivity search = launch(SearchActivity.class, open);
        ViewGroup bubbles = (ViewGroup) search.findViewById(R.id.search_bubble);
        // The bubbles load asynchronously, and the first must be 健康, whose results the assertions
        // below rely on: three articles, one magazine and no audiobook.
        waitFor(() -> bubbles.getChildCount() == 6);
        assertEquals("健康", ((TextView) bubbles.getChildAt(0)).getText().toString());
        bubbles.getChildAt(0).performClick();
        // A bubble tap finishes SearchActivity and starts the results screen, which is launched
        // here from that started intent.
        assertTrue(search.isFinishing());
        SearchActivityContent content = launch(SearchActivityContent.class, shadowOf(search).getNextStartedActivity());
        View all = page(content, 0);
        assertEquals("查看全部3个搜索结果", text(all, R.id.txt_load_article));
        assertEquals("健康睡眠八法", rowText(all, R.id.search_article_list, 0, R.id.txt_title));
        assertEquals("查看全部1个搜索结果", text(all, R.id.txt_load_magazine));
        assertEquals("养生之道", rowText(all, R.id.search_magazine_list, 0, R.id.txt_magazine_name));
        assertEquals(View.GONE, all.findViewById(R.id.txt_load_listen).getVisibility()); // no audiobook about 健康
        // Tapping row 1 of the article block opens the reader with position 1, the row's index.
        tapRow(all, R.id.search_article_list, 1);
        Intent reader = shadowOf(content).getNextStartedActivity();
        assertEquals(MagazineArticleReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("position", -1));
        // 查看全部 on the magazine block moves the pager to page 2 and checks its radio button.
        all.findViewById(R.id.txt_load_magazine).performClick();
        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager_search);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((android.widget.RadioButton) content.findViewById(R.id.radio_search_magazine)).isChecked());
        PullToRefreshListView magazines = (PullToRefreshListView) page(content, 2).findViewById(R.id.layout_normal);
        ListView list = magazines.getRefreshableView();
        list.performItemClick(list.getChildAt(1), 1, 1); // row 0 under the pull header
        Intent directory = shadowOf(content).getNextStartedActivity();
        assertEquals(MagazineDirectoryActivity.class.getName(), directory.getComponent().getClassName());
        // The started intent carries the tapped magazine as a serialized MagazineListInfo extra.
        assertEquals("13", ((MagazineListInfo) directory.getSerializableExtra("magazineListInfo")).getMagazine_id());

        // A new keyword replaces the adapter and brings the pager back to 综合; 三国 has one audiobook
        // and no article, and its row opens the chapter list with the item as an extra.
        searchAgain(content, "三国");
        View again = page(content, 0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("查看全部1个搜索结果", text(again, R.id.txt_load_listen));
        assertEquals("三国演义", rowText(again, R.id.search_listen_list, 0, R.id.txt_listen_name));
        assertEquals(View.GONE, again.findViewById(R.id.txt_load_article).getVisibility());
        tapRow(again, R.id.search_listen_list, 0);
        Intent chapters = shadowOf(content).getNextStartedActivity();
        assertEquals(ListenDirectoryActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("三国演义", ((ListenItemInfo) chapters.getSerializableExtra("ListenItemInfo")).getItem_name());
    }

    @Test
    public void theEmptyBoxIsRefusedCancelClearsItAndBackCloses() {
        // Launched with a plain intent, the way the magnifiers open it, so the box starts empty.
        SearchActivity search = launch(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // An empty box is refused with a toast and starts nothing.
        search.findViewById(R.id.search_button).performClick();
        assertEquals("输入框不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
        ((TextView) search.findViewById(R.id.search_edittext)).setText("经济");
        // Cancel clears the text but keeps the screen open; only back finishes it.
        search.findViewById(R.id.search_cancle).performClick();
        assertEquals("", text(search.getWindow().getDecorView(), R.id.search_edittext));
        assertFalse(search.isFinishing());
        search.findViewById(R.id.search_back).performClick();
        assertTrue(search.isFinishing());
    }

    /** No match shows 搜索结果为空 on every page; a retry there and a new search leave no stray listener behind. */
    @Test
    public void aKeywordWithNoMatchShowsAnEmptyResult() {
        SearchActivityContent content = search("火星");
        View all = page(content, 0);
        // The empty result reuses the error layout, with two hints asking for a new keyword.
        assertEquals(View.VISIBLE, all.findViewById(R.id.layout_error).getVisibility());
        assertEquals("搜索结果为空", text(all, R.id.tv_hint));
        assertEquals("请重新输入关键字", text(all, R.id.tv_second_hint));
        View articles = page(content, 1);
        assertEquals("搜索结果为空", text(articles, R.id.tv_hint));
        // Tapping the empty page retries; the empty layout must show again afterwards, and the new
        // search below must still fill 综合.
        articles.findViewById(R.id.layout_error).performClick(); // the empty page's retry
        waitFor(() -> articles.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        searchAgain(content, "健康");
        assertEquals("查看全部3个搜索结果", text(page(content, 0), R.id.txt_load_article));
        // a like in the reader is broadcast to the open lists; the replaced article page must not hear it
        content.sendBroadcast(new Intent(NotifyBroadcastReceiver.ACTION_REFRESH)
                .putExtra(NotifyBroadcastReceiver.ARTICLE_ID, 13012).putExtra(NotifyBroadcastReceiver.SUPPORT_COUNT, true));
        // Idling the main looper delivers the broadcast before the first article row's like count
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1", rowText(page(content, 0), R.id.search_article_list, 0, R.id.txt_artcle_support));
    }

    @Test
    public void aFailedSearchShowsTheNetworkErrorViewAndATapRetries() {
        // The base URL plus an unreachable path makes the first searches fail; the property is
        // restored once the error view shows, so the retry tap below reaches the working server.
        System.setProperty("read1.server", server.getBaseUrl() + "/unreachable");
        SearchActivityContent content;
        View error;
        try {
            content = launch(SearchActivityContent.class,
                    new Intent(RuntimeEnvironment.getApplication(), SearchActivityContent.class).putExtra("keyword", "健康"));
            error = content.findViewById(R.id.layout_error);
            View shown = error;
            waitFor(() -> shown.getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("read1.server", server.getBaseUrl());
        }
        // The failure shows the network hint and hides the normal list.
        assertEquals("网络异常", text(error, R.id.tv_hint));
        assertEquals(View.GONE, content.findViewById(R.id.layout_normal).getVisibility());
        error.performClick();
        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager_search);
        // The retry has succeeded once the pager gets its adapter; the 文章 page then lists three
        // rows.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("查看全部3个搜索结果", text(page(content, 0), R.id.txt_load_article));
        PullToRefreshListView articles = (PullToRefreshListView) page(content, 1).findViewById(R.id.layout_normal);
        assertEquals(3, rows(articles));
        whileUnreachable(() -> {
            fingerPull(articles, true); // a failed pull ends, so the list can be scrolled and pulled again
            waitFor(() -> !articles.isRefreshing());
        });
        // With no active network, the pull is refused with a toast, is not left refreshing, and
        // keeps its rows.
        ConnectivityManager network = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null); // offline
        fingerPull(articles, true);
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(articles.isRefreshing());
        assertEquals(3, rows(articles));
    }

    @Test
    public void pullingUpTheArticlePageLoadsOnUntilTheLastPage() {
        SearchActivityContent content = search("的");
        page(content, 0).findViewById(R.id.txt_load_article).performClick();
        PullToRefreshListView list = (PullToRefreshListView) page(content, 1).findViewById(R.id.layout_normal);
        // The keyword 的 gives seven article rows.
        assertEquals(7, rows(list));
        fingerPull(list, true); // the page keeps no total, so it asks the stand-in for page 2, past the last
        waitFor(() -> !list.isRefreshing());
        assertEquals(7, rows(list));
        // Resetting the toasts means the next check can only see a toast raised by the second
        // pull.
        ShadowToast.reset();
        fingerPull(list, true);
        // Advances the main looper's clock by one second, so work posted with up to that delay
        // runs before the toast is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isRefreshing());
        assertEquals(7, rows(list));
    }

    /** A pull-up answered with 139 (搜索结果为空), another code or no JSON, or failing (told by a toast), ends and keeps the rows shown, on 文章, 期刊 and 听书. */
    @Test
    public void aPullUpAnsweredWithoutAPageEndsAndKeepsTheRows() {
        // Positions 1 and 2 (文章, 期刊) search 健康 and position 3 (听书) searches 三国; each round starts
        // a fresh results screen.
        String[] keywords = {"健康", "健康", "三国"}; // each has rows on its page
        for (int position = 1; position <= 3; position++) {
            View page = page(search(keywords[position - 1]), position);
            PullToRefreshListView list = (PullToRefreshListView) page.findViewById(R.id.layout_normal);
            // The row count before any pull; every answer below must leave exactly this count.
            int shown = rows(list);
            Runnable pull = () -> {
                fingerPull(list, true);
                waitFor(() -> !list.isRefreshing());
            };
            // The four answers, in order: code 139, another code, a body that is not JSON, and no
            // answer at all, where null selects the unreachable server.
            for (String body : new String[]{"{\"result\":{\"status_info\":{\"status_code\":139}}}",
                    "{\"result\":{\"status_info\":{\"status_code\":101}}}", "<html>busy</html>", null}) {
                if (body != null) {
                    whileAnswering(body, pull);
                } else {
                    whileUnreachable(pull);
                    assertEquals("网络异常，请重试", ShadowToast.getTextOfLatestToast()); // issue 31: the failure is told
                }
                // After each answer the list stays visible and the error layout stays hidden, so a
                // failed pull never replaces the rows.
                assertEquals(View.VISIBLE, list.getVisibility());
                assertEquals(View.GONE, page.findViewById(R.id.layout_error).getVisibility());
                assertEquals(shown, rows(list));
            }
        }
    }

    /** Types a keyword into SearchActivity (as the magnifiers open it) and opens the results it asks for. */
    static SearchActivityContent search(String keyword) {
        // Types into the box and taps search; the results screen is then launched from the intent
        // SearchActivity started, since Robolectric records started activities without launching
        // them.
        SearchActivity search = launch(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        ((TextView) search.findViewById(R.id.search_edittext)).setText(keyword);
        search.findViewById(R.id.search_button).performClick();
        SearchActivityContent content = launch(SearchActivityContent.class, shadowOf(search).getNextStartedActivity());
        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager_search);
        // Returns only once the results are in.
        waitFor(() -> pager.getAdapter() != null);
        return content;
    }

    private static void searchAgain(SearchActivityContent content, String keyword) {
        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager_search);
        // The old adapter is kept and compared by identity, so the wait ends only when the new
        // search sets a different adapter object.
        Object before = pager.getAdapter();
        ((TextView) content.findViewById(R.id.search_edittext)).setText(keyword);
        content.findViewById(R.id.search_button).performClick();
        waitFor(() -> pager.getAdapter() != before);
    }

    /** The view of a result page (0 综合, 1 文章, 2 期刊, 3 听书), shown by selecting its tab. */
    static View page(SearchActivityContent content, int position) {
        ViewPager pager = (ViewPager) content.findViewById(R.id.viewpager_search);
        waitFor(() -> pager.getAdapter() != null); // set once the three searches have answered
        ((android.widget.RadioGroup) content.findViewById(R.id.radiogroup)).getChildAt(position).performClick();
        // getItem is asked directly, so the wait ends only if it returns the fragment the pager
        // attached and that fragment has built its view.
        Fragment fragment = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        waitFor(() -> fragment.getView() != null);
        return fragment.getView();
    }

    private static String rowText(View page, int listId, int row, int textId) {
        ListView list = (ListView) page.findViewById(listId);
        // getChildAt reaches only rows that are laid out, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(textId)).getText().toString();
    }

    private static void tapRow(View page, int listId, int row) {
        ListView list = (ListView) page.findViewById(listId);
        // Passes row as the clicked view's index, as the position and as the id.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Rows of a pull-to-refresh list, without its refresh header and footer. */
    private static int rows(PullToRefreshListView list) {
        // The adapter counts the header and footer as two extra items; seven article rows give a
        // count of 9, returned as 7.
        return list.getRefreshableView().getAdapter().getCount() - 2;
    }
}
