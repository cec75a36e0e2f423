/*
 * Exercises the audiobook screens against the BackendServer: browsing classes and the hot list, an
 * album's chapter list and its paging, playing through PlayerService, and the gates for mobile
 * data, login and reading card. It also covers the player's controls and automatic next chapter,
 * the listening history with its deletion, and downloads stored in the app's databases.
 * Robolectric only records the services and activities the app starts, so helpers run them by
 * hand. runStartedService hands every recorded start to one PlayerService controller per test,
 * which is destroyed afterwards, and open and startedFrom launch the recorded screens.
 * Pull-to-refresh lists count their header and footer as adapter rows, so their first item is at
 * position 1.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrano.zyyd_new.activity.HotListenActivity;
import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.adapter.FragmentViewPagerAdapter;
import com.cyrano.zyyd_new.download.listen.ListenDownloadService;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.listen.activity.ListenHistoryActivity;
import com.cyrano.zyyd_new.listen.activity.ListenListActivity;
import com.cyrano.zyyd_new.listen.activity.PlayerActivity;
import com.cyrano.zyyd_new.listen.info.ListenItemDetailInfo;
import com.cyrano.zyyd_new.listen.service.GlobalListenAction;
import com.cyrano.zyyd_new.listen.service.PlayerService;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** Issue 7: audiobooks (J13-J16, J18, B1). */
@Config(qualifiers = "h2000dp") // every row of the lists laid out
public class AudioTest extends AppTest {
    /**
     * The application of the current test; Robolectric creates a new one for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first runStartedService; later starts reach the same instance, so
     * mediaPlayer() always reads one player.
     */
    private ServiceController<PlayerService> player;

    @Before
    public void nothingPlays() { // the app keeps what plays in static fields
        GlobalListenAction.listenChapterInfos = null;
        GlobalListenAction.listenItemInfo = null;
        GlobalListenAction.position = 0;
        GlobalListenAction.valid = GlobalListenAction.isPlaying = false;
    }

    @After
    public void stopPlayer() {
        // Null when the test never ran a service start.
        if (player != null) {
            // Ends the service's lifecycle inside this test.
            player.destroy();
        }
    }

    @Test
    public void j13_browsesTheClassesAClassListAndTheHotList() {
        MainActivity main = launch(MainActivity.class, null);
        // Switches the home pager to its listening page.
        main.findViewById(R.id.txt_listen).performClick();
        FragmentViewPagerAdapter pages = (FragmentViewPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager_firstpage)).getAdapter();
        // The fragment at index 2 of the pager holds the classes; its layout_normal is a
        // pull-to-refresh view wrapping the list.
        ListView classes = list(pages.getItem(2).getView().findViewById(R.id.layout_normal));
        waitFor(() -> classes.getAdapter().getCount() == 4); // two classes between the refresh header and footer
        assertEquals("有声小说", text(classes.getChildAt(1), R.id.module_name));
        GridView cells = (GridView) classes.getChildAt(1).findViewById(R.id.gridview);
        // The first class shows five album cells.
        assertEquals(5, cells.getChildCount());
        cells.getChildAt(1).performClick(); // 西游记
        assertEquals(202, album(startedFrom(main, ListenDirectoryActivity.class)));

        // Child 2 is the second class; its more link opens that class's list.
        classes.getChildAt(2).findViewById(R.id.text_more).performClick();
        ListenListActivity classList = open(main, ListenListActivity.class);
        ListView albums = list(classList.findViewById(R.id.listview_listen_list));
        waitFor(() -> albums.getAdapter().getCount() == 7);
        assertEquals("人文历史", text(classList, R.id.txt_title));
        // Position 3 is the third album, because position 0 is the refresh header.
        tap(albums, 3);
        assertEquals(208, album(startedFrom(classList, ListenDirectoryActivity.class)));
        // A pull down reloads page 1 and replaces the rows, so the count stays at 7 rather than
        // growing.
        pull(classList, R.id.listview_listen_list, false); // reloads page 1
        assertEquals(7, albums.getAdapter().getCount());

        pages.getItem(0).getView().findViewById(R.id.include_module_hotlisten).findViewById(R.id.text_more).performClick();
        HotListenActivity hot = open(main, HotListenActivity.class);
        ListView hotRows = list(hot.findViewById(R.id.listview_listen_list));
        // Twelve rows: ten albums plus the refresh header and footer.
        waitFor(() -> hotRows.getAdapter().getCount() == 12);
        assertEquals("热门听书", text(hot, R.id.txt_title));
        assertEquals("中国通史", text(hotRows.getChildAt(1), R.id.txt_listen_name));
        pull(hot, R.id.listview_listen_list, false);
        assertEquals(12, hotRows.getAdapter().getCount());
        // A pull up on the last page loads nothing and shows this toast.
        pull(hot, R.id.listview_listen_list, true);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j14_chapterListShowsTheAlbumAndPagesUpToItsLastChapter() {
        ListenDirectoryActivity dir = openHotAlbum(2); // 三国演义, 12 chapters
        View header = dir.findViewById(R.id.header_listen_directory);
        assertEquals("三国演义", text(dir, R.id.txt_title));
        assertEquals("播讲：张三", text(header, R.id.txt_artist));
        assertEquals("节目列表（12）", text(header, R.id.txt_label));
        ListView chapters = chapters(dir);
        // Only the first page of ten chapters is laid out; this list has no header, so child 0 is
        // chapter 1.
        assertEquals(10, chapters.getChildCount());
        // Child 1 plays without a login and child 2 needs one (see the next test); their titles
        // differ in colour.
        assertEquals(Color.parseColor("#393939"), ((TextView) chapters.getChildAt(1).findViewById(R.id.txt_title)).getCurrentTextColor());
        assertEquals(Color.parseColor("#949494"), ((TextView) chapters.getChildAt(2).findViewById(R.id.txt_title)).getCurrentTextColor());
        // A pull up on the scroll view loads page 2, chapters 11 and 12.
        pull(dir, R.id.scrollview_listen, true);
        assertEquals("三国演义 第12集", text(chapters.getChildAt(11), R.id.txt_title));
        // A second pull up after the last chapter adds nothing, so 12 stays.
        pull(dir, R.id.scrollview_listen, true);
        assertEquals(12, chapters.getAdapter().getCount());

        // A second album opened afresh shows all of its three chapters on the first page.
        ListenDirectoryActivity other = openHotAlbum(3); // 西游记, 3 chapters
        assertEquals("西游记", text(other, R.id.txt_title));
        assertEquals(3, chapters(other).getChildCount());
    }

    @Test
    public void j15_aTappedFreeChapterPlaysInTheMiniPlayerAndThePlayerAndLaterOnesAreGated() {
        ListenDirectoryActivity dir = openHotAlbum(2);
        ListView chapters = chapters(dir);
        tap(chapters, 1); // mobile data, and the 2G/3G/4G setting is off
        assertEquals("当前为移动网络，您未开启2G/3G/4G模式，是否前往设置开启？", dialogMessage());
        // No service start was recorded, so nothing plays after the dialog.
        assertNull(shadowOf(app).getNextStartedService());

        // play switches to Wi-Fi first, so the same tap now starts the service.
        play(dir, 1);
        // The player's source is the tapped chapter's http_file_name.
        assertEquals(DataSource.toDataSource(((ListenChapterInfo) chapters.getAdapter().getItem(1)).getHttp_file_name()),
                shadowOf(mediaPlayer()).getDataSource());
        assertEquals("三国演义 第2集", text(dir, R.id.txt_listen_title));
        assertTrue(dir.findViewById(R.id.img_listen_play_pause).isSelected());
        PlayerActivity screen = openPlayer(dir);
        assertEquals("三国演义 第2集", text(screen, R.id.txt_title));
        // The 3000 ms duration set in registerMedia, formatted as hours, minutes and seconds.
        assertEquals("00:00:03", text(screen, R.id.txt_duration));
        assertTrue(screen.findViewById(R.id.img_play_pause).isSelected());

        tap(chapters, 2);
        assertEquals("您还没有登录，请先登录", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        startedFrom(dir, LoginActivity.class);
        logIn("13800000001", "abc123"); // no account has a reading card
        tap(chapters, 2);
        // After login the gate moves to the reading card, and a different dialog shows; still no
        // service start is recorded.
        assertEquals("您没有听书权限，清激活阅读卡", dialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void j16_playerControlsAndAutoNextStopAtTheLastFreeChapter() {
        ListenDirectoryActivity dir = openHotAlbum(2);
        play(dir, 0);
        PlayerActivity screen = openPlayer(dir);
        View playPause = screen.findViewById(R.id.img_play_pause);
        View next = screen.findViewById(R.id.img_next);
        View last = screen.findViewById(R.id.img_last);
        View miniPlayPause = dir.findViewById(R.id.img_listen_play_pause);
        // Drawables recorded before the clicks, so the assertNotSame checks below detect each
        // change of state.
        Drawable playing = drawn(playPause), miniPlaying = drawn(miniPlayPause), usableNext = drawn(next), firstLast = drawn(last);
        playPause.performClick();
        // The click only records a service start; runStartedService delivers it.
        runStartedService();
        assertFalse(playPause.isSelected());
        assertNotSame(playing, drawn(playPause)); // play shows, not pause
        assertFalse(mediaPlayer().isPlaying());
        playPause.performClick();
        runStartedService();
        assertTrue(playPause.isSelected());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        waitFor(() -> bar.getMax() == 3000); // the service reports the position every second
        // A tap at 70% of 3000 ms seeks to 2100 ms, shown as 00:00:02.
        touch(bar, 0.7f);
        waitFor(() -> text(screen, R.id.txt_current_position).equals("00:00:02"));
        // Called directly with 50 percent; half of 3000 gives 1500 as the secondary progress.
        player.get().onBufferingUpdate(mediaPlayer(), 50); // the decoder has half the stream
        ShadowLooper.idleMainLooper();
        assertEquals(1500, bar.getSecondaryProgress());

        // The private click below idles the looper after the click.
        click(screen, R.id.img_next);
        assertEquals("三国演义 第2集", text(screen, R.id.txt_title));
        assertFalse(next.isClickable()); // no card: chapter 2 is the last free one
        assertNotSame(usableNext, drawn(next));
        // At chapter 2, the previous button no longer shows its first-chapter look.
        assertNotSame(firstLast, drawn(last));
        click(screen, R.id.img_last);
        assertEquals("三国演义 第1集", text(screen, R.id.txt_title));

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the three-second chapter ends
        // Automatic next moved to chapter 2 on both the player and the mini player.
        assertEquals("三国演义 第2集", text(screen, R.id.txt_title));
        assertEquals("三国演义 第2集", text(dir, R.id.txt_listen_title));
        assertTrue(playPause.isSelected());
        // Chapter 2 ends with no further free chapter, so position stays at index 1 and both play
        // buttons show play.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, GlobalListenAction.position);
        assertFalse(playPause.isSelected());
        assertFalse(miniPlayPause.isSelected());
        assertNotSame(miniPlaying, drawn(miniPlayPause));

        // a later chapter (started while a reading card was valid) does not roll on once the card is gone
        GlobalListenAction.position = 5;
        // Started directly, as the app does, without a tap.
        dir.startService(new Intent(dir, PlayerService.class));
        runStartedService();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(5, GlobalListenAction.position);
        assertFalse(GlobalListenAction.isPlaying);
    }

    @Test
    public void downloadedChaptersPlayOnMobileDataAndOffline() throws Exception {
        // Uses the database that ListenDownloadService writes.
        DbUtils db = DbUtils.create(app, "listen_download"); // a book as the download service leaves it
        ListenItemDetailInfo book = new ListenItemDetailInfo();
        book.setItem_id(202);
        db.save(book);
        // Three chapters of album 202, ids 202001 to 202003, each pointing at an empty file.
        for (int n = 1; n <= 3; n++) {
            ListenChapterInfo chapter = new ListenChapterInfo();
            chapter.setItem_id("202");
            chapter.setChapter_id("20200" + n);
            chapter.setChapter_name("西游记 第" + n + "集");
            chapter.setFile_path(new File(app.getFilesDir(), n + ".mp3").getPath());
            // createNewFile returns false when the file already exists, so leftovers from a
            // previous run fail here.
            assertTrue(new File(chapter.getFile_path()).createNewFile());
            db.save(chapter);
        }
        ListenDirectoryActivity dir = openHotAlbum(3);
        tap(chapters(dir), 0); // mobile data, setting off
        runStartedService();
        // The source is the local file, not an http name.
        assertEquals(DataSource.toDataSource(app.getFilesDir() + "/1.mp3"), shadowOf(mediaPlayer()).getDataSource());
        PlayerActivity screen = openPlayer(dir);
        // A null active network means the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(screen, R.id.img_next);
        assertEquals("西游记 第2集", text(screen, R.id.txt_title));
        click(screen, R.id.img_last);
        assertEquals("西游记 第1集", text(screen, R.id.txt_title));
        // Moving between chapters offline shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void j18_historyListsTheAlbumsListenedToAndOpensThem() {
        play(openHotAlbum(2), 0);
        // Playing a chapter of each album adds both albums to the history.
        play(openHotAlbum(3), 0);
        // A third album is opened without playing, so it stays out of the history.
        ListenDirectoryActivity dir = openHotAlbum(4);
        dir.findViewById(R.id.img_listen_history).performClick();
        ListenHistoryActivity history = open(dir, ListenHistoryActivity.class);
        ListView rows = list(history.findViewById(R.id.listview));
        assertEquals("听书历史", text(history, R.id.txt_title));
        // Two albums plus the refresh header and footer.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("三国演义", text(rows.getChildAt(1), R.id.txt_listen_name));
        assertEquals("西游记", text(rows.getChildAt(2), R.id.txt_listen_name));
        // Row 2 is the second album listened to, album 202.
        tap(rows, 2);
        assertEquals(202, album(startedFrom(history, ListenDirectoryActivity.class)));
    }

    @Test
    public void historyPagesTenAtATimeAndDeletesTheChosenRows() throws Exception {
        // Twelve albums, ids 301 to 312, stored in the database that the history screen reads.
        DbUtils db = DbUtils.create(app, "listen_history"); // as the player service saves what plays
        for (int id = 301; id <= 312; id++) {
            ListenItemInfo info = new ListenItemInfo();
            info.setItem_id(id);
            info.setItem_name("专辑" + id);
            db.saveOrUpdate(info);
        }
        ListenHistoryActivity history = launch(ListenHistoryActivity.class, null);
        ListView rows = list(history.findViewById(R.id.listview));
        assertEquals(12, rows.getAdapter().getCount()); // ten rows between the refresh header and footer
        // The second page adds the remaining two albums: 12 + 2 = 14.
        pull(history, R.id.listview, true);
        assertEquals(14, rows.getAdapter().getCount());
        pull(history, R.id.listview, true);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());

        // Edit mode: a tap now toggles the row's checkbox instead of opening the album.
        history.findViewById(R.id.txt_edit).performClick();
        Drawable empty = drawn(rows.getChildAt(2).findViewById(R.id.checkbox));
        // Rows 2 and 4 are chosen; the checks below show that album 304 is among them.
        tap(rows, 2);
        tap(rows, 4);
        // The delete label carries the number of chosen rows.
        assertEquals("删除(2)", text(history, R.id.delete));
        assertNotSame(empty, drawn(rows.getChildAt(2).findViewById(R.id.checkbox)));
        history.findViewById(R.id.delete).performClick();
        // Ten albums are left, plus the header and footer.
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals(10, db.count(ListenItemInfo.class));
        assertNull(db.findById(ListenItemInfo.class, 304));

        history.findViewById(R.id.txt_edit).performClick();
        // Selects every row, so the next delete empties the table.
        history.findViewById(R.id.selected_all).performClick();
        history.findViewById(R.id.delete).performClick();
        assertEquals(0, db.count(ListenItemInfo.class));
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.txt_edit).getVisibility());
    }

    @Test
    public void chapterListOfAnAlbumWithNoChaptersOrNoDetailStaysUp() {
        // The page info tells of two pages, so a pull up asks for page 2.
        String page = "\"page_info\":{\"total_item_num\":2,\"total_page_num\":2,\"current_page_num\":1,\"page_limit_num\":1}";
        // An empty chapter list with chapter_num "0".
        whileAnswering("{\"result\":{" + page + ",\"audio_chapter_list\":[],\"audio_item_info\":"
                + "{\"item_id\":202,\"item_name\":\"西游记\",\"chapter_num\":\"0\"}}}", () -> {
            ListenDirectoryActivity dir = launch(ListenDirectoryActivity.class, album202());
            waitFor(() -> dir.findViewById(R.id.layout_normal).getVisibility() == View.VISIBLE); // no chapter, and nothing plays
            assertEquals("节目列表（0）", text(dir.findViewById(R.id.header_listen_directory), R.id.txt_label));
        });
        whileAnswering("{\"result\":{" + page + ",\"audio_chapter_list\":[{\"chapter_id\":\"202001\"}]}}", () -> { // no detail
            ListenDirectoryActivity dir = launch(ListenDirectoryActivity.class, album202());
            waitFor(() -> chapters(dir).getAdapter().getCount() == 1);
            PullToRefreshBase<ScrollView> view = (PullToRefreshBase<ScrollView>) dir.findViewById(R.id.scrollview_listen);
            // Reads the private listener by reflection and calls it as the library would after a
            // pull.
            ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ScrollView>>getField(view, "mOnRefreshListener").onRefresh(view); // a pull up
            // Page 2 gets the same answer back, yet the list still holds one chapter.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(1, chapters(dir).getAdapter().getCount());
        });
    }

    @Test
    public void aBookWhoseLastDownloadWasDeletedIsStoredAgainWhenAChapterIsDownloaded() throws Exception {
        // Logs in, sets a valid reading card and switches to Wi-Fi.
        readyToDownload();
        ListenDirectoryActivity dir = openHotAlbum(3); // 西游记
        View download = chapters(dir).getChildAt(0).findViewById(R.id.txt_download);
        DbUtils db = DbUtils.create(app, "listen_download");
        download.performClick();
        // The click stores the album's three chapters in the download database.
        waitFor(() -> count(db, ListenChapterInfo.class) == 3); // the chapter list stored for the download
        // Runs the recorded download service start with start id 1.
        Robolectric.buildService(ListenDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits for the service to set the first chapter's download_state to 1.
        waitFor(() -> ((ListenChapterInfo) chapters(dir).getAdapter().getItem(0)).getDownload_state() == 1);
        download.performClick(); // 删除: the book's only downloaded chapter
        // Deleting the book's only downloaded chapter removes the book's row as well.
        assertNull(db.findById(ListenItemInfo.class, 202));
        download.performClick(); // 下载 again
        // Downloading again stores the book's row again, name included.
        assertEquals("西游记", db.findById(ListenItemInfo.class, 202).getItem_name());
    }

    /** Issue 31: the book's stored row tells the reopened album to ask for the chapter list that failed at the first download. */
    @Test
    public void aChapterListThatFailedAtTheFirstDownloadIsAskedForAgain() {
        readyToDownload();
        DbUtils db = DbUtils.create(app, "listen_download");
        ListenDirectoryActivity dir = openHotAlbum(3); // 西游记
        // Every request fails, so the chapter list cannot be fetched for the download.
        whileUnreachable(() -> {
            chapters(dir).getChildAt(0).findViewById(R.id.txt_download).performClick();
            waitFor(() -> {
                try {
                    // Waits until the book's row is stored with download 0.
                    return db.findById(ListenItemInfo.class, 202).getDownload() == 0;
                } catch (com.lidroid.xutils.exception.DbException e) {
                    throw new AssertionError(e);
                }
            });
        });
        // A reopened album's second chapter is downloaded on a reachable server, and this time the
        // chapter list is stored.
        chapters(openHotAlbum(3)).getChildAt(1).findViewById(R.id.txt_download).performClick();
        waitFor(() -> count(db, ListenChapterInfo.class) == 3);
    }

    @Test
    public void pausingWhileTheProgressIsReportedSendsOnlyPlayingOff() {
        ListenDirectoryActivity dir = openHotAlbum(3);
        play(dir, 0);
        waitFor(() -> ((SeekBar) dir.findViewById(R.id.seekBar)).getMax() == 3000); // the progress loop has reported
        // Counts the broadcasts sent so far, so that only the later ones are examined.
        int sent = shadowOf(app).getBroadcastIntents().size();
        dir.findViewById(R.id.img_listen_play_pause).performClick();
        runStartedService();
        // Copies the list, keeps the broadcasts sent after the pause and takes the first
        // PLAYING_OFF; get() throws when there is none.
        Intent off = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents()).subList(sent, shadowOf(app).getBroadcastIntents().size())
                .stream().filter(i -> GlobalListenAction.PLAYING_OFF.equals(i.getAction())).findFirst().get();
        assertFalse(off.hasExtra("currentPosition"));
        assertFalse(dir.findViewById(R.id.img_listen_play_pause).isSelected());
    }

    // ---- helpers

    private Intent album202() {
        ListenItemInfo info = new ListenItemInfo();
        info.setItem_id(202);
        // The item travels under the key "ListenItemInfo", which album() reads back.
        return new Intent(app, ListenDirectoryActivity.class).putExtra("ListenItemInfo", info);
    }

    /** Logged in with a valid reading card, on Wi-Fi: a chapter's 下载 starts its download. */
    private void readyToDownload() {
        logIn("13800000001", "abc123");
        PersonSharedPreferences sp = new PersonSharedPreferences(app);
        // The user info that the login saved; it is changed and saved back.
        CountInfo card = sp.getUserInfo();
        card.setTimestamp("2099-12-31"); // a valid reading card
        sp.saveUserInfo(card);
        onWifi();
    }

    private static long count(DbUtils db, Class<?> type) {
        try {
            // Turns the checked DbException into an AssertionError, so the call can be used inside
            // waitFor's lambda.
            return db.count(type);
        } catch (com.lidroid.xutils.exception.DbException e) {
            throw new AssertionError(e);
        }
    }

    /** The hot list as the home page opens it, then the chapter list of its row (1 = the first album). */
    private static ListenDirectoryActivity openHotAlbum(int row) {
        HotListenActivity hot = launch(HotListenActivity.class, null);
        ListView rows = list(hot.findViewById(R.id.listview_listen_list));
        // Ten albums plus the refresh header and footer.
        waitFor(() -> rows.getAdapter().getCount() == 12);
        tap(rows, row);
        ListenDirectoryActivity dir = open(hot, ListenDirectoryActivity.class);
        // Waits for both the chapters and the album header, that is, for the album's detail to
        // arrive.
        waitFor(() -> chapters(dir).getChildCount() > 0
                && dir.findViewById(R.id.header_listen_directory).getVisibility() == View.VISIBLE);
        return dir;
    }

    /** Taps a chapter on Wi-Fi and runs the player service the tap starts. */
    private void play(ListenDirectoryActivity dir, int chapter) {
        // Wi-Fi first, so the tap meets no mobile-data dialog.
        onWifi();
        tap(chapters(dir), chapter);
        runStartedService();
    }

    /**
     * For an Activity argument this overload is chosen over AppTest.click; it also idles the
     * looper after the click.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ListView chapters(Activity dir) {
        return (ListView) dir.findViewById(R.id.listview_listen_chapter);
    }

    private static int album(Intent intent) {
        return ((ListenItemInfo) intent.getSerializableExtra("ListenItemInfo")).getItem_id();
    }

    private static ListView list(View pullToRefresh) {
        // Unwraps the list from its pull-to-refresh wrapper.
        return (ListView) ((PullToRefreshBase<?>) pullToRefresh).getRefreshableView();
    }

    private static void tap(ListView list, int position) {
        // The child view must be laid out, which the tall screen qualifier of the class ensures;
        // the position doubles as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private void onWifi() {
        // A connected Wi-Fi network becomes the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the PlayerService start the app has asked for (Robolectric only records it); fails when none was. */
    private void runStartedService() {
        // Consumes the next recorded start; with none recorded the intent is null and the next
        // line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        if (player == null) {
            // The first start creates the service with start id 1; later starts go to the same
            // instance with start id 2.
            player = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        } else {
            player.get().onStartCommand(intent, 0, 2);
        }
        // Runs whatever the service posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private MediaPlayer mediaPlayer() {
        // Reads the service's private field "mediaPlayer" by reflection.
        return ReflectionHelpers.getField(player.get(), "mediaPlayer");
    }

    /** A finger pull down, or up at the end, in steps small enough to pass "pull to refresh"; then what it starts. */
    private static void pull(Activity screen, int id, boolean up) {
        PullToRefreshBase<?> view = (PullToRefreshBase<?>) screen.findViewById(id);
        // For a pull up, at most five list-height scrolls bring the list to its end; other
        // refreshable views are not scrolled here.
        for (int i = 0; up && i < 5 && view.getRefreshableView() instanceof ListView; i++) {
            ((ListView) view.getRefreshableView()).scrollListBy(view.getHeight());
        }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // a frame lays the list out
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Forty-two events 10 ms apart: down at i 0, moves of 12 px each up to 480 px at i 40, and
        // up at i 41 at the same 480 px.
        for (int i = 0; i <= 41; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 41 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, x, y + (up ? -12 : 12) * Math.min(i, 40), 0));
        }
        long end = System.currentTimeMillis() + 10000; // the library animates by the wall clock
        // Waits until the refresh has ended and the header has scrolled back to 0.
        while ((view.isRefreshing() || view.getScrollY() != 0) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // A 5 ms real pause gives background answers time to arrive.
            LockSupport.parkNanos(5000000);
        }
        // Fails when the refresh has not ended within ten seconds.
        assertFalse(view.isRefreshing());
    }

    /** A finger tap on the seek bar at a fraction of its track. */
    private static void touch(SeekBar bar, float fraction) {
        // The x inside the track: with width 500, padding 20 on each side and fraction 0.7, 20 +
        // 0.7 × 460 = 342.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Down and up at the same point, with no move in between.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }
}
