/*
 * Exercises the app's download features end to end under Robolectric against a local
 * BackendServer: magazine issues stored by MagazineDownloadService, audiobook chapters stored by
 * ListenDownloadService, and the download tab's lists, offline opening and deletion. Each test
 * logs in, launches MainActivity and moves through it by clicking real views. It then runs the
 * services itself from the intents the app queued on the application, because Robolectric only
 * records service starts. Helpers share that started-service queue and the "magazine_download" and
 * "listen_download" databases. Tests that stop the server start a new one in finally and republish
 * its URL through the read1.server property.
 */
package com.cyrano.read1;

import static com.cyrano.read1.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.download.fragment.*;
import com.cyrano.zyyd_new.download.listen.ListenDownloadService;
import com.cyrano.zyyd_new.download.listen.RequestQueue;
import com.cyrano.zyyd_new.download.magazine.MagazineDownloadService;
import com.cyrano.zyyd_new.fragment.DownloadFragment;
import com.cyrano.zyyd_new.info.*;
import com.cyrano.zyyd_new.listen.activity.*;
import com.cyrano.zyyd_new.listen.service.*;
import com.cyrano.zyyd_new.magazine.activtity.*;
import com.cyrano.zyyd_new.person.activity.LoginActivity;
import com.cyrano.zyyd_new.utils.Global;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import backend.BackendServer;

/** Issue 10: J12, J17, J23, J24, the picked grid. User 10001 has no reading card. */
public class DownloadTest extends AppTest {
    /**
     * USER is the phone number every test logs in with; CARD is the dialog text expected when a
     * download is refused for lack of a card.
     */
    private static final String USER = "13800000001", CARD = "您没有下载权限，请激活阅读卡";

    /**
     * Runs before every test so each one starts from an empty install: no static chapter list,
     * nothing under SD_PATH, and an active Wi-Fi network.
     */
    @Before
    public void freshInstallOnWifi() {
        // The field is static, so without this reset chapters set by an earlier test in the same
        // JVM would still be seen.
        GlobalListenAction.listenChapterInfos = null; // nothing plays or is stored yet
        // Deletes the tree depth first, because File.delete does not remove a directory that still
        // has entries.
        delete(new File(Global.SD_PATH));
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The directory's download button only shows the card dialog for this user, so the test then
     * feeds the service the intent the directory would send. It checks that only issue a turns to
     * 已下载 and that its item, every article body and every image file end up stored.
     */
    @Test
    public void j12_issueDownloadsBehindTheCardCheck() throws Exception {
        logIn(USER, "abc123");
        MainActivity main = launch(MainActivity.class, null);
        // Both directories stay open, so b's button can still be read after a's download has
        // finished.
        MagazineDirectoryActivity a = openPicked(main, 0), b = openPicked(main, 1);
        click(a, txt_download);
        assertEquals(CARD, dialog());
        // handle runs the service's work synchronously on this thread, so the wait below only
        // covers the screen update.
        handle(downloadIntent(a)); // as the directory starts it once the card check passes
        waitFor(() -> "已下载".equals(text(a, txt_download)));
        assertEquals("下载", text(b, txt_download)); // only the issue that finished
        DbUtils db = db("magazine_download");
        // -1 is the load state the item holds once its button shows 已下载.
        assertEquals(-1, db.findById(MagazineItemInfo.class, item(a).getItem_id()).getLoad_state());
        for (MagazineArticleListInfo article : articles(a)) { // every body and image
            assertEquals(article.getTitle(), db.findById(MagazineArticlesReadInfo.class, article.getMagazine_article_id()).getTitle());
            images(article).forEach(image -> assertTrue(image.isFile()));
        }
    }

    @Test
    public void j23_downloadedIssuesPageOpenOfflineAndDelete() throws Exception {
        logIn(USER, "abc123");
        MainActivity main = launch(MainActivity.class, null);
        MagazineDirectoryActivity a = openPicked(main, 0), b = openPicked(main, 1);
        // Ids 9001 to 9010 are stored as already downloaded. The first load of the page shows
        // these ten rows, a pull adds a and b for twelve, and a second pull finds nothing more.
        for (int i = 1; i <= 10; i++) { // ten issues downloaded earlier
            db("magazine_download").saveOrUpdate(new Gson().fromJson("{item_id:" + (9000 + i) + ",load_state:-1}", MagazineItemInfo.class));
        }
        // Both intents go through one call, in order, as two queued downloads would.
        handle(downloadIntent(a), downloadIntent(b)); // queued one after another
        DbUtils db = db("magazine_download");
        for (MagazineDirectoryActivity issue : List.of(a, b)) { // none stays "正在下载"
            assertEquals(-1, db.findById(MagazineItemInfo.class, item(issue).getItem_id()).getLoad_state());
        }
        // A new MainActivity is launched, so the download page reads the database as written
        // above.
        DownloadMagazineFragment page = child(downloadTab(launch(MainActivity.class, null)), DownloadMagazineFragment.class);
        ListView list = list(page);
        assertEquals(10, rows(list));
        fingerPull(page.getView().findViewById(listview_magazine), true);
        assertEquals(12, rows(list));
        fingerPull(page.getView().findViewById(listview_magazine), true);
        // Idling the main looper lets the toast posted after the empty load appear before it is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast());
        assertEquals(12, rows(list));

        // The search starts at 1 because position 0 of the list is a header. The rows helper
        // counts only the wrapped adapter.
        int row = 1;
        while (((MagazineItemInfo) list.getItemAtPosition(row)).getItem_id() != item(a).getItem_id()) {
            row++;
        }
        list.performItemClick(null, row, row); // issue a
        // The intent the page started is kept and relaunched later with the server stopped, so
        // anything shown must come from storage.
        Intent open = startedFrom(page.getActivity(), MagazineDirectoryActivity.class);
        server.stop();
        try { // the issue and its articles come from storage
            MagazineDirectoryActivity offline = launch(MagazineDirectoryActivity.class, open);
            assertEquals(item(a).getItem_name(), text(offline, img_magazine_name));
            assertEquals(articles(a).size(), articles(offline).size());
            ListView rows = offline.findViewById(listview_magazine_directory);
            waitFor(() -> rows.getChildCount() > 1);
            // Child 1 is the first article, after the header, which is why it is compared with
            // articles(a).get(0).
            rows.performItemClick(rows.getChildAt(1), 1, 0);
            MagazineArticleReadActivity reader = open(offline, MagazineArticleReadActivity.class);
            assertEquals(articles(a).get(0).getTitle(), text(reader, txt_article_title));
            assertFalse(text(reader, txt_article_content).isEmpty());
        } finally {
            // Port 0 takes any free port, so the new base URL differs from the old one and must be
            // published again before later steps and tests.
            server = BackendServer.start(0);
            System.setProperty("read1.server", server.getBaseUrl());
        }
        // Image paths are collected before deletion, because afterwards the rows that name them
        // are gone.
        List<File> files = new ArrayList<>();
        for (MagazineArticleListInfo article : db.findAll(MagazineArticleListInfo.class)) {
            files.addAll(images(article));
        }
        edit(page.getParentFragment());
        // The checkbox drawable is captured before 全选 so that a change of drawable object proves
        // the row was redrawn as chosen.
        android.graphics.drawable.Drawable empty = drawn(list.getChildAt(1).findViewById(checkbox));
        click(page.getView(), selected_all);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // a frame lays the chosen rows out
        assertNotSame(empty, drawn(list.getChildAt(1).findViewById(checkbox)));
        click(page.getView(), delete);
        assertEquals(0, rows(list));
        assertEquals(0, db.count(MagazineItemInfo.class) + db.count(MagazineArticleListInfo.class)
                + db.count(MagazineArticlesReadInfo.class) + db.count(MagazineArticleListImageInfo.class));
        // Guards against the loop below passing with nothing to check.
        assertFalse(files.isEmpty());
        files.forEach(file -> assertFalse(file.getPath(), file.exists()));
    }

    @Test
    public void j17_chapterDownloadsPausesResumesPlaysOfflineAndIsDeleted() throws Exception {
        logIn(USER, "abc123");
        ListenDirectoryActivity directory = openAlbum(launch(MainActivity.class, null));
        ListView chapters = directory.findViewById(listview_listen_chapter);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        PlayerActivity player = openPlayer(directory);
        File mp3 = mp3(chapters, 0);
        byte[] part = new byte[5000];
        Arrays.fill(part, (byte) 7); // left by an earlier, cut-off download
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), part);
        // slow completes by itself after ten seconds, so a stalled transfer cannot hang the test
        // forever.
        CompletableFuture<Object> slow = new CompletableFuture<>().completeOnTimeout(null, 10, TimeUnit.SECONDS);
        // The JDK's HttpURLConnection copies the bytes it reads into the cache request's body.
        // slowAudio's body blocks on each byte, so reading stops until slow completes.
        ResponseCache.setDefault(slowAudio(slow));
        android.graphics.drawable.Drawable notStored = drawn(player.findViewById(img_download));
        try {
            click(player, img_download);
            // The service instance is kept, so the pause and resume below reach it as start ids 2
            // and 3, like later commands to one running service.
            var service = Robolectric.buildService(ListenDownloadService.class, started(ListenDownloadService.class)).create().startCommand(0, 1);
            // 5000 × 100 / 11960 = 41.8, and the row shows 41%, so the percentage is cut down
            // rather than rounded.
            waitFor(() -> "41%".equals(state(chapters, 0))); // 5000 of 11960 bytes
            click(chapters.getChildAt(0), txt_download); // pause
            service.withIntent(started(ListenDownloadService.class)).startCommand(0, 2);
            waitFor(() -> "暂停".equals(state(chapters, 0)));
            // The stall is released before resuming, so the resumed transfer can run to the end.
            slow.complete(null);
            click(player, img_download); // resume
            service.withIntent(started(ListenDownloadService.class)).startCommand(0, 3);
            waitFor(() -> "删除".equals(state(chapters, 0)));
            assertNotSame(notStored, drawn(player.findViewById(img_download)));
        } finally {
            // Completing again does nothing if already done. Removing the default cache keeps
            // later connections from going through slowAudio.
            slow.complete(null);
            ResponseCache.setDefault(null);
        }
        byte[] whole = audio(), stored = Files.readAllBytes(mp3.toPath());
        // The prefix still holding the byte 7 shows the file was appended to, not rewritten. The
        // remainder matching the server file from offset 5000 shows the resume asked for the rest
        // only.
        assertArrayEquals(part, Arrays.copyOf(stored, part.length)); // the partial file was continued
        assertArrayEquals(Arrays.copyOfRange(whole, part.length, whole.length), Arrays.copyOfRange(stored, part.length, stored.length));

        // A negative type leaves no active network.
        network(-1); // offline, the row plays the stored file
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        Robolectric.buildService(PlayerService.class, started(PlayerService.class)).create().startCommand(0, 1);
        waitFor(() -> directory.findViewById(img_listen_play_pause).isSelected());
        click(chapters.getChildAt(0), txt_download); // 删除
        assertEquals("下载", state(chapters, 0));
        assertFalse(mp3.exists());
        // With its only downloaded chapter deleted, album 201's record is gone too.
        assertNull(db("listen_download").findById(ListenItemInfo.class, 201));
    }

    @Test
    public void j24_downloadedAudiobookOpensItsChaptersAndIsDeleted() throws Exception {
        logIn(USER, "abc123");
        ListenDirectoryActivity directory = openAlbum(launch(MainActivity.class, null));
        downloadFromPlayer(directory, 0);
        downloadFromPlayer(directory, 1);
        directory.finish();

        // setup drives the new activity through its lifecycle, so the tab reads what the downloads
        // stored.
        var app = Robolectric.buildActivity(MainActivity.class).setup();
        DownloadFragment tab = downloadTab(app.get());
        // btn2 brings up the listen page; child then finds it by type among views that exist.
        click(tab.getView(), btn2);
        DownloadListenFragment page = child(tab, DownloadListenFragment.class);
        ListView list = list(page);
        waitFor(() -> list.getChildCount() > 1);
        // Two chapters of one album count as a single row.
        assertEquals(1, rows(list));
        list.performItemClick(list.getChildAt(1), 1, 0);
        ListenDirectoryActivity stored = open(app.get(), ListenDirectoryActivity.class);
        ListView chapters = stored.findViewById(listview_listen_chapter);
        waitFor(() -> chapters.getChildCount() == 12); // the whole chapter list, stored on the first download
        assertEquals("三国演义", text(stored.findViewById(header_listen_directory), txt_title));
        assertEquals("删除", state(chapters, 1));
        // The file paths are built while the stored directory is open, because mp3 takes chapter
        // names from its adapter.
        List<File> files = Arrays.asList(mp3(chapters, 0), mp3(chapters, 1));
        stored.finish();

        edit(tab);
        click(page.getView(), selected_all);
        click(page.getView(), delete);
        // Once everything is deleted the page hides its list.
        assertEquals(View.GONE, page.getView().findViewById(listview_magazine).getVisibility());
        DbUtils db = db("listen_download");
        assertEquals(0, db.count(ListenItemInfo.class) + db.count(ListenChapterInfo.class));
        waitFor(() -> !files.get(0).exists() && !files.get(1).exists()); // removed on a background thread
        // The count is taken just before destroy, so other registered receivers do not affect the
        // expected drop of two.
        long receivers = editReceivers();
        app.destroy(); // its two pages let go of their edit receivers
        assertEquals(receivers - 2, editReceivers());
    }

    /** Issue 16: a book first downloaded from the player is stored with its whole chapter list. */
    @Test
    @Config(qualifiers = "h2000dp") // the 听书 tab's second class laid out
    public void aBookDownloadedFromThePlayerKeepsItsWholeChapterList() {
        // Only chapter 1 of the three is downloaded. On reopening, rows 0 and 2 must still offer
        // 下载, and clicking row 2 must reach the listen-permission dialog for a user without a
        // card.
        logIn(USER, "abc123");
        MainActivity main = launch(MainActivity.class, null);
        ListenDirectoryActivity book = openFromListenTab(main);
        downloadFromPlayer(book, 1);
        book.finish();
        ListView chapters = openFromListenTab(main).findViewById(listview_listen_chapter);
        assertEquals(Arrays.asList("下载", "删除", "下载"), Arrays.asList(state(chapters, 0), state(chapters, 1), state(chapters, 2)));
        chapters.performItemClick(chapters.getChildAt(2), 2, 0);
        assertEquals("您没有听书权限，清激活阅读卡", dialog());
    }

    @Test
    public void downloadsAskForLoginAndTheListAlsoForACard() throws Exception {
        // Starts logged out: the picked page shows its login block, login opens LoginActivity, and
        // the grid still fills and reports no more on a pull. After logging in, the directory and
        // chapter row buttons give the card dialog, while the player queues a start.
        MainActivity main = launch(MainActivity.class, null);
        DownloadPickedMagazineFragment picked = picked(main);
        assertEquals(View.VISIBLE, picked.getView().findViewById(layout_login_register).getVisibility());
        click(picked.getView(), txt_login);
        startedFrom(main, LoginActivity.class);
        // The picked grid loads its two cells without a login.
        waitFor(() -> ((GridView) picked.getView().findViewById(gridview_magazine_picked)).getChildCount() == 2);
        PullToRefreshBase<ScrollView> grid = picked.getView().findViewById(layout_normal);
        fingerPull(grid, true);
        assertEquals("已经没有更多", ShadowToast.getTextOfLatestToast()); // the picked column is one page

        MagazineDirectoryActivity issue = openPicked(main, 0);
        ListenDirectoryActivity album = openAlbum(main);
        ListView chapters = album.findViewById(listview_listen_chapter);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0); // the first chapters play without login
        PlayerActivity player = openPlayer(album);
        // These three buttons are the directory's button, the first chapter row's button and the
        // player's button, in that order, as the checks after login expect.
        View[] buttons = {issue.findViewById(txt_download), chapters.getChildAt(0).findViewById(txt_download), player.findViewById(img_download)};
        for (View download : buttons) {
            download.performClick();
            assertEquals("您还没有登录，请先登录", dialog());
        }
        logIn(USER, "abc123");
        buttons[0].performClick();
        assertEquals(CARD, dialog());
        buttons[1].performClick();
        assertEquals(CARD, dialog());
        buttons[2].performClick(); // the player asks for login only
        // The player's button queues a ListenDownloadService intent with action start rather than
        // showing a dialog.
        assertEquals("start", started(ListenDownloadService.class).getAction());
    }

    /** Issue 26: the 期刊 and 听书 labels each mark themselves and show their page. */
    @Test
    public void theTabLabelsSelectTheirPages() {
        // The fragment is added straight into the activity's content and the transaction run at
        // once, so its view exists before the clicks. The selected label must turn red and the
        // other grey.
        MainActivity main = launch(MainActivity.class, null);
        CopyOfDownloadFragment tabs = new CopyOfDownloadFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        ViewPager pager = tabs.getView().findViewById(down_class_viewpager);
        TextView magazine = tabs.getView().findViewById(down_magazine), listen = tabs.getView().findViewById(down_listen);
        int red = android.graphics.Color.parseColor("#f44336"), grey = android.graphics.Color.parseColor("#393939");
        listen.performClick();
        assertEquals(Arrays.asList(1, red, grey), Arrays.asList(pager.getCurrentItem(), listen.getCurrentTextColor(), magazine.getCurrentTextColor()));
        magazine.performClick();
        assertEquals(Arrays.asList(0, red, grey), Arrays.asList(pager.getCurrentItem(), magazine.getCurrentTextColor(), listen.getCurrentTextColor()));
    }

    /** Issue 26: a chapter whose download fails (the server is gone) shows 下载 again and leaves the queue. */
    @Test
    public void aFailedChapterDownloadCanBeStartedAgain() throws Exception {
        // Waits until the chapter list is stored, then takes the queued start intent and runs it
        // with the server stopped. It waits until RequestQueue has no handler for that chapter.
        // After the looper runs the posted update, the chapter's stored state must be 3 and its
        // row must show 下载.
        logIn(USER, "abc123");
        ListenDirectoryActivity directory = openAlbum(launch(MainActivity.class, null));
        ListView chapters = directory.findViewById(listview_listen_chapter);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        click(openPlayer(directory), img_download);
        waitFor(() -> stored(ListenChapterInfo.class) > 1);
        Intent start = started(ListenDownloadService.class);
        ListenChapterInfo chapter = (ListenChapterInfo) start.getSerializableExtra("ListenChapterInfo");
        server.stop();
        try {
            Robolectric.buildService(ListenDownloadService.class, start).create().startCommand(0, 1);
            waitFor(() -> RequestQueue.getHandlerById(chapter) == null);
        } finally {
            server = BackendServer.start(0);
            System.setProperty("read1.server", server.getBaseUrl());
        }
        // Idling runs whatever the failure posted to the main thread before the row and database
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals(3, db("listen_download").findById(ListenChapterInfo.class, chapter.getChapter_id()).getDownload_state());
        assertEquals("下载", state(chapters, 0));
    }

    /** A slow network: a chapter file's bytes stop midway until {@code open} completes. */
    private static ResponseCache slowAudio(CompletableFuture<?> open) {
        // get returns null, so nothing is ever answered from the cache. put returns null for paths
        // outside /files/audio/, so those responses are not copied at all.
        return new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return !uri.getPath().startsWith("/files/audio/") ? null : new CacheRequest() {
                    public OutputStream getBody() {
                        // Only write(int) is defined. OutputStream's array writes call it byte by
                        // byte, so every write blocks on open.
                        return new OutputStream() {
                            public void write(int b) {
                                open.join();
                            }
                        };
                    }

                    // An aborted copy needs no cleanup, because nothing is kept.
                    public void abort() {
                    }
                };
            }
        };
    }

    private static void network(int type) {
        // A negative type sets no network. Any other type sets a connected, available NetworkInfo
        // of that type with subtype 0.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent started(Class<?> type) { // the next of this type (one queue for all services)
        // The application keeps one queue of started services and each call takes one off. Intents
        // for other services are skipped and dropped until one of this type comes up.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return i.getComponent().getClassName().equals(type.getName()) ? i : started(type);
    }

    private static long editReceivers() {
        // Counts registered receivers whose object is an EditBroadcastReceiver, used to see the
        // download pages unregister theirs.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof EditBroadcastReceiver).count();
    }

    private static DbUtils db(String name) {
        // Opens the database with the same name the services write to, so tests can read and seed
        // what the app stores.
        return DbUtils.create(RuntimeEnvironment.getApplication(), name);
    }

    private static long stored(Class<?> type) {
        // The checked exception becomes an AssertionError, so callers such as the waitFor lambdas
        // need no throws clause, and a database failure fails the test.
        try {
            return db("listen_download").count(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String state(ListView chapters, int row) {
        // getChildAt counts laid-out children, so the row must be on screen.
        return text(chapters.getChildAt(row), txt_download);
    }

    private static DownloadFragment downloadTab(MainActivity main) {
        // txt_download here is MainActivity's own tab button. The DownloadFragment found is the
        // one that has a view.
        click(main, txt_download);
        return find(main.getSupportFragmentManager().getFragments(), DownloadFragment.class);
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        return find(parent.getChildFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // findFirst().get() throws NoSuchElementException when no fragment of the type has a view
        // yet.
        return type.cast(fragments.stream().filter(f -> type.isInstance(f) && f.getView() != null).findFirst().get());
    }

    private static ListView list(Fragment page) {
        // Both download pages give their pull-to-refresh list the id listview_magazine, so this
        // works for either.
        return ((PullToRefreshBase<ListView>) page.getView().findViewById(listview_magazine)).getRefreshableView();
    }

    private static int rows(ListView list) {
        // Header and footer views are left out, so this counts only stored items.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void edit(Fragment tab) {
        click(tab.getView(), txt_edit);
        // The label turning to 取消 marks edit mode as entered, so the 全选 and 删除 clicks that follow
        // find it active.
        waitFor(() -> "取消".equals(text(tab.getView(), txt_edit)));
    }

    private static DownloadPickedMagazineFragment picked(MainActivity main) { // the grid under 下载 › 期刊
        // Goes through the download tab, then its magazine page, to the picked grid inside it.
        return child(child(downloadTab(main), DownloadMagazineFragment.class), DownloadPickedMagazineFragment.class);
    }

    private static MagazineDirectoryActivity openPicked(MainActivity main, int cell) {
        DownloadPickedMagazineFragment picked = picked(main);
        GridView grid = picked.getView().findViewById(gridview_magazine_picked);
        // The grid must hold its two cells before a cell index can be clicked.
        waitFor(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(cell), cell, 0);
        MagazineDirectoryActivity directory = open(main, MagazineDirectoryActivity.class);
        // Waits until the directory has both its item and articles, which item and articles read
        // later.
        waitFor(() -> item(directory) != null && articles(directory).size() > 0);
        return directory;
    }

    /** 三国演义 (album 201, 12 chapters) from the home page's 热门听书. */
    private static ListenDirectoryActivity openAlbum(MainActivity main) {
        // Hot child 1 is clicked once more than one cell exists. The directory is returned only
        // after more than two chapter rows are laid out, so rows 0 to 2 can be clicked.
        click(main, txt_main);
        GridView hot = main.findViewById(listview_hotlisten);
        waitFor(() -> hot.getChildCount() > 1);
        hot.getChildAt(1).performClick();
        ListenDirectoryActivity directory = open(main, ListenDirectoryActivity.class);
        waitFor(() -> ((ListView) directory.findViewById(listview_listen_chapter)).getChildCount() > 2);
        return directory;
    }

    /** 故宫往事 (album 210, 3 chapters), the last album of the 听书 tab's 人文历史 class. */
    private static ListenDirectoryActivity openFromListenTab(MainActivity main) {
        click(main, txt_listen);
        // Page 2 of the listen tab holds the classes. Class row 2, cell 4 of its grid is the album
        // the javadoc names.
        Fragment tab = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(viewpager_firstpage)).getAdapter()).getItem(2);
        ListView classes = ((PullToRefreshBase<ListView>) tab.getView().findViewById(layout_normal)).getRefreshableView();
        waitFor(() -> classes.getChildCount() > 2);
        ((GridView) classes.getChildAt(2).findViewById(gridview)).getChildAt(4).performClick();
        ListenDirectoryActivity directory = open(main, ListenDirectoryActivity.class);
        waitFor(() -> ((ListView) directory.findViewById(listview_listen_chapter)).getChildCount() > 2);
        return directory;
    }

    private static void downloadFromPlayer(ListenDirectoryActivity directory, int row) {
        ListView chapters = directory.findViewById(listview_listen_chapter);
        // Each call opens its own player and finishes it, so calls can repeat for other rows of
        // the same directory.
        chapters.performItemClick(chapters.getChildAt(row), row, 0);
        PlayerActivity player = openPlayer(directory);
        click(player, img_download);
        // Count rows above one means the chapter list has been stored, after which the queued
        // service intent can be run.
        waitFor(() -> stored(ListenChapterInfo.class) > 1); // the chapter list, asked for first, is stored before the file
        Robolectric.buildService(ListenDownloadService.class, started(ListenDownloadService.class)).create().startCommand(0, 1);
        // Waits for both the row's 删除 and the player's selected button, so each screen has seen
        // the finished download.
        waitFor(() -> "删除".equals(state(chapters, row)) && player.findViewById(img_download).isSelected());
        player.finish();
    }

    /** SD_PATH/<user>/<album>/<chapter>.mp3 */
    private static File mp3(ListView chapters, int row) {
        // The user and album parts are fixed, so this only fits album 201's chapter list.
        return new File(Global.SD_PATH + "10001/201/" + ((ListenChapterInfo) chapters.getAdapter().getItem(row)).getChapter_name() + ".mp3");
    }

    /** What the directory's 下载 does once login and card pass. */
    private static Intent downloadIntent(MagazineDirectoryActivity directory) throws Exception {
        // Works on the directory's own objects: each article is stamped with the item's id and
        // saved before the intent is built. The item gets the class name from the MagazineListInfo
        // the directory was started with.
        MagazineItemInfo item = item(directory);
        ArrayList<MagazineArticleListInfo> data = articles(directory);
        data.forEach(article -> article.setItem_id(item.getItem_id()));
        db("magazine_download").saveOrUpdateAll(data);
        item.setClass_name(((MagazineListInfo) directory.getIntent().getSerializableExtra("magazineListInfo")).getContent());
        return new Intent(directory, MagazineDownloadService.class).putExtra("magazine_article_list", data).putExtra("magazineItemInfo", item);
    }

    private static void handle(Intent... queue) { // one after another, as the IntentService does
        // Each intent runs on a new service instance, created and then handled to the end,
        // strictly in array order.
        Arrays.stream(queue).forEach(intent -> Robolectric.buildIntentService(MagazineDownloadService.class, intent).create().handleIntent());
    }

    private static MagazineItemInfo item(MagazineDirectoryActivity directory) {
        // Reads the directory's private item field by reflection; it is null until the directory
        // has loaded it.
        return ReflectionHelpers.getField(directory, "magazineItemInfo");
    }

    private static ArrayList<MagazineArticleListInfo> articles(MagazineDirectoryActivity directory) {
        // The article list comes from the adapter inside the header wrapper, so it holds exactly
        // what the directory shows.
        ListView list = directory.findViewById(listview_magazine_directory);
        return ((MagazineArticlesListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getData();
    }

    private static List<File> images(MagazineArticleListInfo article) throws Exception { // stored image files
        // Selects the image rows stored for this article and drops a seven-character prefix from
        // each stored path to get the file.
        return db("magazine_download").<MagazineArticleListImageInfo>findAll(Selector.from(MagazineArticleListImageInfo.class).where(WhereBuilder.b("magazine_article_id", "=", article.getMagazine_article_id())))
                .stream().map(image -> new File(image.getArticle_image_path().substring(7))).collect(Collectors.toList());
    }

    private static byte[] audio() throws IOException {
        // The backend serves this resource for chapter audio, so it is the full byte sequence a
        // finished download must hold.
        return BackendServer.class.getResourceAsStream("/backend/files/silence.mp3").readAllBytes();
    }

    private static void delete(File file) {
        // A plain file or a missing path has no children. For a missing path, delete simply
        // returns false, which is ignored.
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(child);
        }
        file.delete();
    }
}
