/*
 * Exercises the app's follow (关注) feature through Robolectric against a BackendServer that is
 * started anew for every test. It covers the rows of the search results, the magazine directory
 * screen, the main screen's follow tab, and an AttentionFragment hosted in a bare
 * FragmentActivity. Every app request runs on a counting thread pool installed into the app's
 * AsyncHttpClient, so requestsDone can wait until all answers have been handled on the main
 * looper. Tests log in or store a user, act on views, then poll with waitFor. openDirectory and
 * back carry the user from a list to a directory and return its result the way Android would.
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
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.adapter.MagazineListAdapter;
import com.cyrano.zyyd_new.attention.adapter.MyAttentionAdapter;
import com.cyrano.zyyd_new.attention.adapter.MySubscribeListAdapter;
import com.cyrano.zyyd_new.fragment.AttentionFragment;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.person.activity.RegisterActivity;
import com.cyrano.zyyd_new.search.SearchActivity;
import com.cyrano.zyyd_new.search.SearchActivityContent;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

public class FollowTest extends AppTest {

    /** Each test starts from a stand-in on which nobody follows anything. */
    @Before
    public void freshServer() throws Exception {
        // Replaces the server inherited from AppTest with a new one on port 0, so the system picks
        // a free port and no follows recorded by an earlier test remain.
        server.stop();
        server = BackendServer.start(0);
        // The app takes its base address from this property, so it has to change together with the
        // server before any request is sent, or requests would go to the stopped port.
        System.setProperty("read1.server", server.getBaseUrl());
        AsyncHttpClient client = ReflectionHelpers.callStaticMethod(HttpClient.class, "getClient"); // made at the first call
        // The pool is static, so the same counter is shared by every test; installing it again
        // each time covers a client that was first created during this test.
        client.setThreadPool(REQUESTS);
    }

    /** The app's request threads, counting each request from its sending until its answer is posted to the main looper. */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * Core size 0, no upper bound and a SynchronousQueue give every request its own thread at
     * once, so no request waits behind another and idle threads die after 60 seconds.
     */
    private static final ThreadPoolExecutor REQUESTS = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>()) {
        @Override
        public void execute(Runnable request) {
            // The count rises on the calling thread before the hand-off, so a requestsDone that
            // runs right after a click can never see zero for a request that was submitted but has
            // not started yet.
            pending.incrementAndGet();
            super.execute(() -> {
                try {
                    request.run();
                } finally {
                    // Decrementing in finally means a request that throws still lowers the count,
                    // so requestsDone does not go on waiting for it.
                    pending.decrementAndGet();
                }
            });
        }
    };

    @Test
    public void followAndUnfollowFromListRowsAndTheDirectory() {
        logIn("13800000001", "abc123");
        SearchActivityContent content = SearchTest.search("的");
        ListView rows = (ListView) SearchTest.page(content, 0).findViewById(R.id.search_magazine_list);
        assertEquals("环球视野", name(rows, 0));
        assertEquals("财经观察", name(rows, 1));
        View follow = button(rows, 0);
        assertFalse(follow.isSelected());
        follow.performClick();
        // The row is selected at once, before any answer arrives; the waitFor below checks that
        // the adapter's model also reaches is_subcribe 1 once the server has replied.
        assertTrue(follow.isSelected());
        waitFor(() -> ((MagazineListAdapter) rows.getAdapter()).getItem(0).getIs_subcribe() == 1);

        MagazineDirectoryActivity directory = openDirectory(content, rows, 0);
        TextView label = (TextView) directory.findViewById(R.id.txt_attention);
        assertEquals("已关注", label.getText().toString()); // the state the stand-in reports on opening
        label.performClick();
        waitFor(() -> label.getText().toString().equals("关注"));
        assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
        // After back, the row's selected state shows that the search list applied the unfollow
        // made in the directory.
        back(directory, content);
        assertFalse(button(rows, 0).isSelected());

        directory = openDirectory(content, rows, 1);
        TextView label2 = (TextView) directory.findViewById(R.id.txt_attention);
        assertEquals("关注", label2.getText().toString());
        label2.performClick();
        waitFor(() -> label2.getText().toString().equals("已关注"));
        assertEquals("添加关注成功", ShadowToast.getTextOfLatestToast());
        back(directory, content);
        assertTrue(button(rows, 1).isSelected());

        // A new MainActivity loads the follows from the server: 环球视野 was unfollowed and 财经观察
        // followed, so exactly one cell is expected.
        GridView followed = (GridView) launch(MainActivity.class, null).findViewById(R.id.grid_magazine_atten);
        waitFor(() -> followed.getVisibility() == View.VISIBLE && followed.getChildCount() == 1);
        assertEquals("财经观察", text(followed.getChildAt(0), R.id.txt_attention_name));
    }

    @Test
    public void theFollowTabShowsRecommendationsOrTheFollowedMagazines() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.txt_attention).performClick();
        GridView recommended = (GridView) main.findViewById(R.id.grid_magazine_recommend);
        waitFor(() -> recommended.getChildCount() == 3);
        assertEquals("财经观察", text(recommended.getChildAt(0), R.id.txt_attention_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_login_register).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_attetion).getVisibility());
        recommended.getChildAt(1).findViewById(R.id.img_attention).performClick();
        assertEquals("您还没有登录，请先登录", dialogMessage());
        // No intent was recorded, so the login dialog took the place of opening the magazine.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.txt_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.txt_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn("13800000002", "abc123");
        // The full lifecycle cycle makes the tab load again with the stored login; without it, the
        // logged-out view built earlier would stay.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> main.findViewById(R.id.ll_no_attetion).getVisibility() == View.VISIBLE); // status 105: none followed
        assertEquals(View.GONE, main.findViewById(R.id.layout_login_register).getVisibility());
        assertEquals(View.VISIBLE, recommended.getVisibility());
        waitFor(() -> recommended.getChildCount() == 3); // the recommendations, reloaded
        // Logged in, the same heart that asked for login above now starts the directory of
        // magazine 13.
        recommended.getChildAt(1).findViewById(R.id.img_attention).performClick(); // 养生之道
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("13", ((MagazineListInfo) open.getSerializableExtra("magazineListInfo")).getMagazine_id());
        // The first wait drains requests left from the restart; the second, after launch, lets the
        // directory's own loads finish before its label is read.
        requestsDone();
        TextView label = (TextView) launch(MagazineDirectoryActivity.class, open).findViewById(R.id.txt_attention);
        requestsDone();
        // 已关注 here, together with 养生之道 in the followed list after the pull, shows the heart tap
        // recorded the follow as well as opening the screen.
        assertEquals("已关注", label.getText().toString());

        View tab = recommended;
        // Walks up the parents of the grid until it reaches the PullToRefreshScrollView that wraps
        // the tab, which is then pulled.
        while (!(tab instanceof PullToRefreshScrollView)) {
            tab = (View) tab.getParent();
        }
        // Passing false, unlike the pull-up from the end used in HomeTest, pulls to refresh from
        // the top.
        fingerPull((PullToRefreshScrollView) tab, false);
        GridView followed = (GridView) main.findViewById(R.id.grid_magazine_atten);
        waitFor(() -> followed.getVisibility() == View.VISIBLE && followed.getChildCount() == 1);
        assertEquals("养生之道", text(followed.getChildAt(0), R.id.txt_attention_name));
        // Once a magazine is followed, both the recommendations and the no-follow notice are
        // hidden.
        assertEquals(View.GONE, recommended.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_attetion).getVisibility());
        followed.getChildAt(0).findViewById(R.id.img_attention_cover).performClick();
        MagazineListInfo opened = (MagazineListInfo) shadowOf(main).getNextStartedActivity().getSerializableExtra("magazineListInfo");
        assertEquals("13", opened.getMagazine_id());
        // Tapping a followed cover passes the newest issue id, 1302, as well as the magazine id.
        assertEquals("1302", opened.getLastest_id());
        main.findViewById(R.id.search_button).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutTheFollowButtonsAskForLoginFirst() {
        SearchActivityContent content = SearchTest.search("健康");
        ListView rows = (ListView) SearchTest.page(content, 0).findViewById(R.id.search_magazine_list);
        button(rows, 0).performClick();
        assertEquals("您还没有登录，请先登录", dialogMessage());
        assertFalse(button(rows, 0).isSelected());

        MagazineDirectoryActivity directory = openDirectory(content, rows, 0);
        TextView label = (TextView) directory.findViewById(R.id.txt_attention);
        label.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog calls its listener through the main looper, so the looper is idled before the
        // started LoginActivity is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 去登录
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(directory).getNextStartedActivity().getComponent().getClassName());
        // The login is stored through the helper instead of the started LoginActivity; the same
        // directory instance reads it at its next click.
        logIn("13800000001", "abc123");
        label.performClick(); // back on the directory, now logged in
        waitFor(() -> label.getText().toString().equals("已关注"));
        assertEquals("添加关注成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFollowLeavesTheMagazineShownAsNotFollowed() {
        // The app finds a stored user, so the follow button sends a request instead of asking for
        // login.
        CountInfo unknown = new CountInfo(); // a stored login the stand-in no longer knows: it answers 153
        unknown.setUserId("19999");
        new PersonSharedPreferences(RuntimeEnvironment.getApplication()).saveUserInfo(unknown);
        SearchActivityContent content = SearchTest.search("健康");
        ListView rows = (ListView) SearchTest.page(content, 0).findViewById(R.id.search_magazine_list);
        View follow = button(rows, 0);
        follow.performClick();
        // The two failure toasts differ only in their comma, a full-width one here and an ASCII
        // comma with a space below, so the exact match shows which failure path produced the
        // toast.
        waitFor(() -> "关注失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(follow.isSelected());

        MagazineDirectoryActivity directory = openDirectory(content, rows, 0);
        TextView label = (TextView) directory.findViewById(R.id.txt_attention);
        // Inside whileUnreachable, the row button and the directory label each end on their own
        // failure toast and stay unfollowed.
        whileUnreachable(() -> {
            follow.performClick();
            waitFor(() -> "关注失败, 请重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(follow.isSelected());
            label.performClick();
            waitFor(() -> "添加关注失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("关注", label.getText().toString());
        });
    }

    @Test
    public void followingThenUnfollowingInTheDirectoryLeavesTheRowAsItWas() {
        logIn("13800000001", "abc123");
        SearchActivityContent content = SearchTest.search("健康");
        ListView rows = (ListView) SearchTest.page(content, 0).findViewById(R.id.search_magazine_list);
        MagazineDirectoryActivity directory = openDirectory(content, rows, 0);
        TextView label = (TextView) directory.findViewById(R.id.txt_attention);
        label.performClick();
        waitFor(() -> label.getText().toString().equals("已关注"));
        label.performClick();
        waitFor(() -> label.getText().toString().equals("关注"));
        back(directory, content);
        assertFalse(button(rows, 0).isSelected());
        // The model is checked as well as the view, so both the row and the data it is redrawn
        // from agree.
        assertEquals(0, ((MagazineListAdapter) rows.getAdapter()).getItem(0).getIs_subcribe());
    }

    /** The older 关注 page: once the user follows a magazine, a pull reloads the followed magazines, not the recommendations. */
    @Test
    public void theOlderFollowPageKeepsTheFollowedMagazinesOnAPull() {
        logIn("13800000002", "abc123");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Answering the fragment's first load with no follows makes it start on the
        // recommendations adapter.
        GridView grid = whileAnsweringAdd(host, "{\"result\":{\"status_info\":{\"status_code\":100},\"page_info\":{},"
                + "\"user_subscribe_list\":[],\"column_info\":{\"columndetail\":[]}}}"); // none followed yet
        MagazineListInfo info = new MagazineListInfo();
        info.setMagazine_id("12");
        info.setLastest_id("1202");
        // Magazine 12 with issue 1202 is the 财经观察 that the grid later lists as followed.
        MagazineDirectoryActivity directory = launch(MagazineDirectoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MagazineDirectoryActivity.class).putExtra("magazineListInfo", info));
        requestsDone();
        TextView label = (TextView) directory.findViewById(R.id.txt_attention);
        label.performClick();
        waitFor(() -> label.getText().toString().equals("已关注"));

        // The host's lifecycle cycle makes the fragment load again; after the new follow, its grid
        // changes to MySubscribeListAdapter.
        host.pause().stop().restart().start().resume();
        waitFor(() -> grid.getAdapter() instanceof MySubscribeListAdapter);
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) host.get().findViewById(R.id.layout_normal);
        fingerPull(scroll, false);
        waitFor(() -> !scroll.isRefreshing());
        // Handles anything posted after the refresh ended, so a late switch back to
        // recommendations would be caught by the next assert.
        ShadowLooper.idleMainLooper();
        assertTrue(grid.getAdapter() instanceof MySubscribeListAdapter);
        // The first cell is read through the adapter itself rather than through the grid's child
        // views.
        assertEquals("财经观察", text(grid.getAdapter().getView(0, null, grid), R.id.txt_attention_name));
    }

    /** The older 关注 page ends a pull whose recommendations are refused. */
    @Test
    public void theOlderFollowPageEndsARefusedPull() {
        // Logged out, the fragment first loads from the server; the pull is then answered with
        // status 101 and passes only when the refresh indicator stops.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        GridView grid = whileAnsweringAdd(host, null);
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) host.get().findViewById(R.id.layout_normal);
        whileAnswering("{\"result\":{\"status_info\":{\"status_code\":101}}}", () -> {
            fingerPull(scroll, false);
            waitFor(() -> !scroll.isRefreshing());
        });
    }

    /** Adds an AttentionFragment to the host, its calls answered with {@code body} (null: by the stand-in); returns its grid once filled. */
    private static GridView whileAnsweringAdd(ActivityController<FragmentActivity> host, String body) {
        Runnable add = () -> {
            // executePendingTransactions runs the commit right away, so the fragment's views exist
            // before the wait and the lookup below.
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AttentionFragment()).commit();
            host.get().getSupportFragmentManager().executePendingTransactions();
            // The recommendations adapter being set is taken as the sign that the first answer has
            // been handled.
            waitFor(() -> ((GridView) host.get().findViewById(R.id.grid_magazine_atten)).getAdapter() instanceof MyAttentionAdapter);
        };
        // With a body, whileAnswering serves it for the fragment's first load; with null, the
        // BackendServer answers normally.
        if (body == null) {
            add.run();
        } else {
            whileAnswering(body, add);
        }
        return (GridView) host.get().findViewById(R.id.grid_magazine_atten);
    }

    /** Taps a magazine row and opens the directory it asks for, once its article list and follow state are in. */
    private static MagazineDirectoryActivity openDirectory(Activity list, ListView rows, int row) {
        // The row index serves as both position and id for the item click.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Robolectric only records started activities, so the directory is launched from the
        // intent the list recorded.
        MagazineDirectoryActivity directory = launch(MagazineDirectoryActivity.class, shadowOf(list).getNextStartedActivity());
        requestsDone();
        return directory;
    }

    /** Presses back on the directory and hands its result to the list screen, as Android does. */
    private static void back(MagazineDirectoryActivity directory, Activity list) {
        directory.onBackPressed();
        Intent started = directory.getIntent();
        // Passing the directory's own intent lets Robolectric match the result to the request the
        // list made, which then reaches the list's onActivityResult.
        shadowOf(list).receiveResult(started, shadowOf(directory).getResultCode(), shadowOf(directory).getResultIntent());
        // Runs work that the result handler posted, so row states read afterwards are up to date.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until every request the app has sent has been answered and its answer handled. */
    private static void requestsDone() {
        waitFor(() -> pending.get() == 0);
        // Idling once more covers work that the answer callbacks posted to the looper after the
        // counter reached zero.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The follow button is the img_attention view inside the row's child view at that index.
     */
    private static View button(ListView rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.img_attention);
    }

    private static String name(ListView rows, int row) {
        return text(rows.getChildAt(row), R.id.txt_magazine_name);
    }
}
