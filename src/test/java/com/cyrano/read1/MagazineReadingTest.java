/*
 * Drives the magazine screens under Robolectric against the replies the AppTest base class serves:
 * the home page, an issue's table of contents, the article reader, the favourites list and the
 * back issues. Most tests follow one path. openIssueFromHome taps a home slot and launches the
 * directory it started, and tapRow clicks a row and takes the reader's start-for-result intent.
 * read launches the reader from that intent, and back presses back and feeds the reader's result
 * to its opener so the opener's rows can be checked. logIn changes what every screen opened
 * afterwards shows, so where it comes in each test matters, and whileAnswering swaps the server's
 * reply for one test to force an unreadable or delayed answer.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.info.MagazineClassInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineListActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineHistoryListActivity;
import com.cyrano.zyyd_new.person.activity.CollectionActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J8–J10: an issue's table of contents, reading an article, back issues; the free-article limit and the like count. */
public class MagazineReadingTest extends AppTest {

    /**
     * Title colours the directory rows are checked against: the first five article titles must be
     * DARK and the sixth, the first past the free ones, GREY.
     */
    private static final int GREY = Color.parseColor("#949494");
    private static final int DARK = Color.parseColor("#393939");

    // ------------------------------------------------------------------ jobs

    @Test
    public void tableOfContentsFromTheHomePage() {
        MainActivity main = launch(MainActivity.class, null);
        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout1); // 环球视野, latest issue 1102
        // header builds a fresh view for adapter position 0, so these checks read the adapter's
        // current data rather than a view already on screen.
        View header = header(dir);
        // The screen title sits in the activity's window, outside the list header, so it is looked
        // up from the decor view.
        assertEquals("环球视野", text(dir.getWindow().getDecorView(), R.id.txt_title));
        assertEquals("环球视野", text(header, R.id.img_magazine_name));
        assertEquals("2024年第1期", text(header, R.id.img_magazine_date));
        assertEquals("聚焦国际时事与科技前沿的综合性月刊。", text(header, R.id.img_magazine_intraduction));
        ImageView cover = (ImageView) header.findViewById(R.id.img_magazine_conver);
        // The cover counts as loaded only once its drawable no longer comes from the
        // magazine_default resource; see isLoadedImage.
        waitFor(() -> isLoadedImage(cover.getDrawable()));

        ListView list = list(dir);
        // The adapter counts the header at position 0 as well, so 7 positions mean 6 articles.
        assertEquals(6, list.getAdapter().getCount() - 1);
        // styles 0, 2, 3, 1: big image, one image, three images, text only
        assertNotNull(row(list, 0).findViewById(R.id.big_img));
        assertNotNull(row(list, 1).findViewById(R.id.layout_images));
        assertNotNull(row(list, 2).findViewById(R.id.img_3));
        View textRow = row(list, 3);
        // Row views are built fresh by getView, so a text-only row is recognised by all three
        // image views being absent.
        assertNull(textRow.findViewById(R.id.big_img));
        assertNull(textRow.findViewById(R.id.layout_images));
        assertNull(textRow.findViewById(R.id.img_1));
        assertEquals("新年展望：全球经济走向", text(row(list, 0), R.id.txt_title));
        assertEquals("深海探测新发现", text(textRow, R.id.txt_title));
        // Rows 0 to 4 are the five articles anyone may open; row 5 is the sixth, blocked for a
        // guest in freeArticleLimitAndItsTwoDialogs, and its title alone is grey.
        for (int i = 0; i < 5; i++) {
            assertEquals(DARK, title(list, i).getCurrentTextColor());
        }
        assertEquals("编者的话", title(list, 5).getText().toString());
        assertEquals(GREY, title(list, 5).getCurrentTextColor());

        // logged in, the follow button tells the server's state
        logIn(new Intent(main, LoginActivity.class));
        // The follow button is read from a directory opened after logIn, so its header is built
        // with the user present.
        MagazineDirectoryActivity again = openIssueFromHome(main, R.id.layout1);
        TextView follow = (TextView) header(again).findViewById(R.id.txt_attention);
        follow.performClick();
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        // A third directory, opened after the click, must also show 已关注, so the state shown comes
        // from the server and not only from the view that was clicked.
        TextView followShown = (TextView) header(openIssueFromHome(main, R.id.layout1)).findViewById(R.id.txt_attention);
        waitFor(() -> "已关注".equals(followShown.getText().toString()));
    }

    @Test
    public void readAnArticleOfAnIssue() {
        MainActivity main = launch(MainActivity.class, null);
        // Logging in first lets the reader accept the like and the 收藏 taps below.
        logIn(new Intent(main, LoginActivity.class));
        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout3); // 养生之道, issue 1302
        // The request is kept because back needs its intent to hand the reader's result to the
        // directory.
        IntentForResult request = tapRow(dir, 0);
        MagazineArticleReadActivity reader = read(request);
        View root = reader.getWindow().getDecorView();
        assertEquals("冬季进补有讲究", text(root, R.id.txt_article_title));
        assertEquals("作者：冯医生", text(root, R.id.txt_article_author));
        assertTrue(text(root, R.id.txt_article_content).contains("因人而异的进补方法。"));
        waitFor(() -> "评论（1）".equals(text(root, R.id.txt_comment_title)));
        ListView comments = (ListView) reader.findViewById(R.id.listview_comment);
        // Position 1 is the first comment; position 0 of the comment list is taken by a header
        // row.
        View comment = comments.getAdapter().getView(1, null, comments);
        assertEquals("照着做了，效果不错。", text(comment, R.id.txt_comment_));
        assertEquals("读者一号", text(comment, R.id.txt_nickname_comment));
        assertEquals(View.GONE, reader.findViewById(R.id.txt_comment_empty).getVisibility());

        // With no opener, like stays in the reader so the collect button can still be tapped.
        like(reader, null, null);
        reader.findViewById(R.id.txt_collect).performClick();
        waitFor(() -> "已收藏".equals(text(root, R.id.txt_collect)));

        // supporedIds lists the articles liked during this visit and cancel the ones
        // un-favourited; favouriting alone leaves cancel empty.
        Intent result = back(reader, dir, request);
        assertEquals(Arrays.asList(13021), result.getIntegerArrayListExtra("supporedIds"));
        assertEquals(new ArrayList<Integer>(), result.getIntegerArrayListExtra("cancel"));
        // The directory row's like count is updated from the result just delivered, without
        // reloading the issue.
        assertEquals("1", text(row(list(dir), 0), R.id.txt_artcle_support));

        // 我的 › 收藏 lists it
        main.findViewById(R.id.txt_person).performClick();
        // Running the main looper lets the switch to the 我的 page finish before its collection
        // entry is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.txt_my_collection).performClick();
        CollectionActivity collection = launch(CollectionActivity.class, shadowOf(main).getNextStartedActivity());
        ListView favourites = ((PullToRefreshListView) collection.findViewById(R.id.listview)).getRefreshableView();
        // The first favourite sits at adapter position 1, after a header row, so the list must
        // hold more than two positions.
        waitFor(() -> favourites.getAdapter().getCount() > 2);
        assertEquals("冬季进补有讲究", text(favourites.getAdapter().getView(1, null, favourites), R.id.txt_title));

        // read from there it shows as favourited; cancelled, it leaves the list
        favourites.performItemClick(null, 1, 1);
        // The reader is started for result by the collection screen, so back can hand the result
        // to the collection.
        IntentForResult fromCollection = shadowOf(collection).getNextStartedActivityForResult();
        MagazineArticleReadActivity again = read(fromCollection);
        assertEquals("已收藏", text(again.getWindow().getDecorView(), R.id.txt_collect));
        again.findViewById(R.id.txt_collect).performClick();
        waitFor(() -> "收藏".equals(text(again.getWindow().getDecorView(), R.id.txt_collect)));
        // Un-favouriting reports the article in cancel; once the collection receives that result
        // it drops the row, leaving its empty layout showing.
        assertEquals(Arrays.asList(13021), back(again, collection, fromCollection).getIntegerArrayListExtra("cancel"));
        assertEquals(View.VISIBLE, collection.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void theReaderMovesThroughTheIssueAndReturnsEveryLike() {
        MainActivity main = launch(MainActivity.class, null);
        // This test opens the reader as a guest, so only the first five articles can be reached.
        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout2); // 财经观察, issue 1202
        MagazineArticleReadActivity guest = read(tapRow(dir, 0));
        assertTrue(text(guest, R.id.txt_article_content).contains("假期里的出行与购物数据。"));
        // move waits for the 本文刊于 marker that every article body carries before the new title and
        // content are checked.
        move(guest, R.id.txt_next);
        assertEquals("新能源汽车价格战", text(guest, R.id.txt_article_title));
        assertTrue(text(guest, R.id.txt_article_content).contains("车企之间的竞争与消费者的选择。"));
        move(guest, R.id.txt_previous);
        assertTrue(text(guest, R.id.txt_article_content).contains("假期里的出行与购物数据。"));
        // After next then previous the reader is back on article 0; four more next moves reach
        // article 4, the fifth.
        for (int i = 0; i < 4; i++) {
            move(guest, R.id.txt_next);
        }
        // Article 5 would be the sixth, so a guest gets the login dialog and the reader stays on
        // the fifth article's title.
        guest.findViewById(R.id.txt_next).performClick(); // the 6th
        assertEquals("您还没有登录，请先登录", dialog());
        assertEquals("科技企业的出海路", text(guest, R.id.txt_article_title));

        logIn(new Intent(main, LoginActivity.class));
        // A new reader is opened after login; the guest reader from above is left as it was.
        IntentForResult request = tapRow(dir, 0);
        MagazineArticleReadActivity reader = read(request);
        like(reader, null, null);
        move(reader, R.id.txt_next);
        like(reader, null, null);
        // Each article keeps its own count, so moving back to the first liked article shows 赞(1)
        // and not 赞(2).
        move(reader, R.id.txt_previous);
        assertEquals("赞(1)", text(reader, R.id.txt_support));
        // Both likes come back in one result, so a single back updates rows 0 and 1 of the
        // directory together.
        assertEquals(2, back(reader, dir, request).getIntegerArrayListExtra("supporedIds").size());
        assertEquals("1", text(row(list(dir), 0), R.id.txt_artcle_support));
        assertEquals("1", text(row(list(dir), 1), R.id.txt_artcle_support));
    }

    @Test
    public void backIssuesGroupedByYearOpenTheirIssue() {
        MainActivity main = launch(MainActivity.class, null);
        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout1);
        // layout_load_more opens the back issues of the magazine shown, carrying it in the started
        // intent.
        dir.findViewById(R.id.layout_load_more).performClick();
        MagazineHistoryListActivity history = launch(MagazineHistoryListActivity.class, shadowOf(dir).getNextStartedActivity());
        assertEquals("环球视野", text(history.getWindow().getDecorView(), R.id.txt_title));
        ListView years = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
        // More than two positions means both year rows have arrived after position 0.
        waitFor(() -> years.getAdapter().getCount() > 2);
        ListAdapter rows = years.getAdapter();
        // Years come newest first, so position 1 is 2024 and position 2 is 2023.
        View year2024 = rows.getView(1, null, years);
        View year2023 = rows.getView(2, null, years);
        assertEquals("2024", text(year2024, R.id.txt_date));
        assertEquals("2023", text(year2023, R.id.txt_date));
        // Each year row holds a grid of that year's issues; 2023 has a single one.
        GridView grid = (GridView) year2023.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("2023年第12期", text(cell, R.id.txt_volume));

        // Clicking the grid cell starts a directory for that older issue instead of the latest
        // one.
        grid.performItemClick(cell, 0, 0);
        MagazineDirectoryActivity old = launch(MagazineDirectoryActivity.class, shadowOf(history).getNextStartedActivity());
        // The article list and the header load separately, so both are waited on before either is
        // checked.
        waitFor(() -> list(old).getAdapter().getCount() > 1 && text(header(old), R.id.img_magazine_date).length() > 0);
        assertEquals("2023年第12期", text(header(old), R.id.img_magazine_date));
        assertEquals("年终盘点：科技改变生活", text(row(list(old), 0), R.id.txt_title));
    }

    /** A new intent empties the back issues for the reload: laid out meanwhile the list shows none; an unreadable reply shows the error view. */
    @Test
    public void backIssuesReloadedOnANewIntent() {
        MagazineListInfo magazine = new MagazineListInfo();
        magazine.setMagazine_id("11");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazineHistoryListActivity.class).putExtra("magazinelistinfo", magazine);
        // A controller is kept rather than a launched activity so that newIntent can be delivered
        // later.
        ActivityController<MagazineHistoryListActivity> controller = Robolectric.buildActivity(MagazineHistoryListActivity.class, intent).setup();
        ListView years = ((PullToRefreshListView) controller.get().findViewById(R.id.listview)).getRefreshableView();
        waitFor(() -> years.getAdapter().getCount() > 2);
        // The reply holds an empty result, which the screen cannot read as back issues.
        whileAnswering("{\"result\":{}}", () -> {
            controller.newIntent(intent);
            // Changing the height by one pixel gives the list new bounds, so it lays out its rows
            // from the adapter just emptied for the reload.
            years.layout(0, 0, years.getWidth(), years.getHeight() + 1); // laid out before the new rows come
            waitFor(() -> controller.get().findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        });
        // The error view replaces the normal layout rather than showing beside it.
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_normal).getVisibility());
    }

    /** An issue whose articles come before its header: the articles show, and carry the magazine's name once the header is in. */
    @Test
    public void anIssueWhoseArticlesComeBeforeItsHeader() throws Exception {
        // The latch holds the header request's server thread until the test has seen the article
        // list.
        CountDownLatch headerHeld = new CountDownLatch(1);
        whileAnswering(exchange -> { // the header's answer waits until the list is shown
            // Only requests whose body contains item.info wait; every other request is answered at
            // once with the same body, which carries both the header and the list.
            if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("item.info")) {
                try {
                    // The wait is capped at 10 seconds so a request never released cannot hang the
                    // server thread forever.
                    headerHeld.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            byte[] bytes = ("{\"result\":{\"magazine_item_info\":{\"item_name\":\"环球视野\",\"volume\":\"2024年第1期\"},"
                    + "\"magazine_article_list\":[{\"magazine_article_id\":1,\"title\":\"新年展望\",\"style_type_id\":1}]}}").getBytes(StandardCharsets.UTF_8);
            // The body length is sent with the 200 status so the reply is written with a fixed
            // length before close.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }, () -> {
            // The issue is built by hand with the magazine id and the latest issue id, and is
            // passed under the magazineListInfo extra that the directory is launched with.
            MagazineListInfo issue = new MagazineListInfo();
            issue.setMagazine_id("11");
            issue.setLastest_id("1102");
            MagazineDirectoryActivity dir = launch(MagazineDirectoryActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MagazineDirectoryActivity.class).putExtra("magazineListInfo", issue));
            // A count of 2 is the header plus the one article, shown while the header's reply is
            // still held.
            waitFor(() -> list(dir).getAdapter().getCount() == 2);
            assertEquals("新年展望", text(row(list(dir), 0), R.id.txt_title));
            headerHeld.countDown();
            waitFor(() -> "环球视野".equals(text(header(dir), R.id.img_magazine_name)));
            // The row's magazine name is filled in only after the header arrives, so the list must
            // be refreshed from the late header.
            assertEquals("环球视野", text(row(list(dir), 0), R.id.txt_newspager_name));
        });
    }

    /** A magazine list whose reply cannot be read closes its loading dialog. */
    @Test
    public void anUnreadableMagazineListClosesItsDialog() {
        MagazineClassInfo kind = new MagazineClassInfo();
        // class_id is set by reflection; no setter is used for it here.
        ReflectionHelpers.setField(kind, "class_id", "1");
        whileAnswering("{\"result\":{}}", () -> {
            launch(MagazineListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MagazineListActivity.class).putExtra("class_info", kind));
            // The loading dialog is the latest dialog shown, and it must close even though the
            // reply held no list.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
    }

    // ------------------------------------------------------------------ rules

    /** The first five articles open for anyone; the sixth asks a guest to log in and a user without a card for one. */
    @Test
    public void freeArticleLimitAndItsTwoDialogs() {
        MainActivity main = launch(MainActivity.class, null);
        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout2); // 财经观察, issue 1202
        for (int i = 0; i < 5; i++) {
            // Each of the first five rows starts the reader for result, with the row's index as
            // the position extra.
            IntentForResult started = tapRow(dir, i);
            assertEquals(MagazineArticleReadActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(i, started.intent.getIntExtra("position", -1));
        }
        // For a guest the sixth row shows the login dialog; its negative button closes it and
        // nothing is started, hence null.
        assertNull(tapRowExpectingDialog(dir, 5, "您还没有登录，请先登录"));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // The same dialog's positive button starts the login screen, whose intent logIn checks
        // before logging in.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        logIn(shadowOf(dir).getNextStartedActivity());

        // A logged-in user with no reading card gets the second dialog for the same row, and again
        // nothing starts.
        assertNull(tapRowExpectingDialog(dir, 5, "您没有阅读权限，请激活阅读卡"));
        assertFalse(PersonUtil.hasPermission());
        // Row 4 still opens for this user, so the limit applies only from the sixth row.
        assertEquals(4, tapRow(dir, 4).intent.getIntExtra("position", -1));
    }

    /** A like counts once: in the reader, in the lists of the home page and of the issue (broadcast and result together), on the server. */
    @Test
    public void aLikeIsCountedOnce() {
        MainActivity main = launch(MainActivity.class, null);
        ListView picked = (ListView) main.findViewById(R.id.listview_pickedmagazine);
        waitFor(() -> picked.getAdapter().getCount() > 0);
        // Position 0 is the first picked article; the home list has no header row in front of it.
        picked.performItemClick(null, 0, 0);
        MagazineArticleReadActivity guest = read(shadowOf(main).getNextStartedActivityForResult());
        guest.findViewById(R.id.txt_support).performClick();
        assertEquals("您还没有登录，请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A guest who only met the login dialog leaves with RESULT_CANCELED, so the home page has
        // nothing to update.
        guest.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guest).getResultCode());

        logIn(new Intent(main, LoginActivity.class));
        // home page: the picked list is a nested fragment's, whose results go astray; the broadcast counts
        assertEquals("0", text(picked.getAdapter().getView(0, null, picked), R.id.txt_artcle_support));
        picked.performItemClick(null, 0, 0);
        IntentForResult fromHome = shadowOf(main).getNextStartedActivityForResult();
        // The like goes back to the home page together with its result; by the comment above, the
        // count shown comes from the broadcast.
        like(read(fromHome), main, fromHome);
        assertEquals("1", text(picked.getAdapter().getView(0, null, picked), R.id.txt_artcle_support));

        MagazineDirectoryActivity dir = openIssueFromHome(main, R.id.layout1);
        // Row 1 of this issue still shows 0, so the like counted from the home page did not reach
        // it.
        assertEquals("0", text(row(list(dir), 1), R.id.txt_artcle_support));
        IntentForResult request = tapRow(dir, 1);
        MagazineArticleReadActivity reader = read(request);
        like(reader, null, null);
        // A second tap in the same reader only toasts; the count stays at one.
        reader.findViewById(R.id.txt_support).performClick();
        assertEquals("您已经赞过了", ShadowToast.getTextOfLatestToast());
        assertEquals("赞(1)", text(reader.getWindow().getDecorView(), R.id.txt_support));
        // The result and the broadcast both reach the directory, yet its row shows 1, not 2.
        back(reader, dir, request);
        assertEquals("1", text(row(list(dir), 1), R.id.txt_artcle_support));

        // read again: the server counts the one like and refuses a second
        MagazineArticleReadActivity second = read(tapRow(dir, 1));
        View secondRoot = second.getWindow().getDecorView();
        assertEquals("赞(1)", text(secondRoot, R.id.txt_support));
        // Clearing the toasts makes the wait below see the server's refusal instead of the toast
        // left over from the earlier tap.
        ShadowToast.reset();
        second.findViewById(R.id.txt_support).performClick();
        waitFor(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("赞(1)", text(secondRoot, R.id.txt_support));
        assertEquals("1", text(row(list(dir), 1), R.id.txt_artcle_support));
    }

    // ------------------------------------------------------------------ helpers

    /** Taps a five-star slot of the home page and opens the issue it starts. */
    private static MagazineDirectoryActivity openIssueFromHome(MainActivity main, int slot) {
        // The home page is ready once the five-star pager exists and the slot's title has been
        // filled in from the server.
        waitFor(() -> main.findViewById(R.id.viewpager_magazine_star) != null
                && text(main.findViewById(R.id.viewpager_magazine_star).findViewById(slot), R.id.txt_title).length() > 0);
        main.findViewById(R.id.viewpager_magazine_star).findViewById(slot).performClick();
        MagazineDirectoryActivity dir = launch(MagazineDirectoryActivity.class, shadowOf(main).getNextStartedActivity());
        // Returns only after both the article rows and the header's magazine name have loaded.
        waitFor(() -> list(dir).getAdapter().getCount() > 1 && text(header(dir), R.id.img_magazine_name).length() > 0);
        return dir;
    }

    /**
     * Logs in with a fixed test account through the base class's two-argument logIn; the assert
     * first checks that the intent really opens the login screen.
     */
    private static void logIn(Intent loginIntent) {
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        logIn(loginIntent, "13800000001", "abc123");
    }

    private static ListView list(MagazineDirectoryActivity dir) {
        return (ListView) dir.findViewById(R.id.listview_magazine_directory);
    }

    private static View header(MagazineDirectoryActivity dir) {
        return list(dir).getAdapter().getView(0, null, list(dir));
    }

    /** The view of article row i (the list's header comes first). */
    private static View row(ListView list, int i) {
        // Positions are shifted by one because the header occupies adapter position 0.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static TextView title(ListView list, int i) {
        return (TextView) row(list, i).findViewById(R.id.txt_title);
    }

    private static IntentForResult tapRow(MagazineDirectoryActivity dir, int i) {
        ListView list = list(dir);
        // The click uses position i + 1 for the same reason, so row i matches the article index
        // the reader is given.
        list.performItemClick(row(list, i), i + 1, i + 1);
        IntentForResult started = shadowOf(dir).getNextStartedActivityForResult();
        assertNotNull("row " + i + " opened nothing", started);
        // Draining the plain start queue as well keeps a later getNextStartedActivity from
        // returning this reader's start instead of the next screen's.
        shadowOf(dir).getNextStartedActivity(); // the same start, kept in step
        return started;
    }

    /** Taps row i, checks the dialog it shows and returns what it started (nothing, expected). */
    private static Intent tapRowExpectingDialog(MagazineDirectoryActivity dir, int i, String message) {
        ListView list = list(dir);
        list.performItemClick(row(list, i), i + 1, i + 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // The negative button closes the dialog without starting anything, so the value returned
        // is null as long as earlier starts were drained.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return shadowOf(dir).getNextStartedActivity();
    }

    /** Likes the article shown; with an opener, goes back to it. */
    private static void like(MagazineArticleReadActivity reader, Activity opener, IntentForResult request) {
        View root = reader.getWindow().getDecorView();
        // Expects an article not yet liked; it waits for 赞(1) and then checks the success toast.
        assertEquals("赞(0)", text(root, R.id.txt_support));
        reader.findViewById(R.id.txt_support).performClick();
        waitFor(() -> "赞(1)".equals(text(root, R.id.txt_support)));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        if (opener != null) {
            back(reader, opener, request);
        }
    }

    /** 上一篇 or 下一篇, and the body of the article moved to. */
    private static void move(MagazineArticleReadActivity reader, int button) {
        reader.findViewById(button).performClick();
        // The marker appears at the end of every article body, so its presence means some
        // article's text has been set.
        waitFor(() -> text(reader, R.id.txt_article_content).contains("本文刊于"));
    }

    private static MagazineArticleReadActivity read(IntentForResult request) {
        MagazineArticleReadActivity reader = launch(MagazineArticleReadActivity.class, request.intent);
        // read returns only once the launched reader shows an article body.
        waitFor(() -> text(reader.getWindow().getDecorView(), R.id.txt_article_content).contains("本文刊于"));
        return reader;
    }

    /** Leaves the reader and hands its result to the screen that opened it; returns the result. */
    private static Intent back(MagazineArticleReadActivity reader, Activity opener, IntentForResult request) {
        reader.onBackPressed();
        // A reader that was left normally always reports RESULT_OK, even when nothing changed; the
        // guest case in aLikeIsCountedOnce shows RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        // The result is handed to the opener by hand, keyed by the intent it used to start the
        // reader.
        shadowOf(opener).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Running the main looper lets the opener's handling of the result update its rows before
        // the caller checks them.
        ShadowLooper.idleMainLooper();
        return result;
    }

    private static boolean isLoadedImage(Drawable drawable) {
        // A null drawable or the magazine_default placeholder both mean the cover image has not
        // arrived yet.
        return drawable != null && shadowOf(drawable).getCreatedFromResId() != R.drawable.magazine_default;
    }
}
