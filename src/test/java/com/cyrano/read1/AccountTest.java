/*
 * Drives the account screens end to end under Robolectric against the inherited test server,
 * checking both on-screen validation and server replies. Static helpers register fresh numbers by
 * posting straight to the server and rebuild or cycle MainActivity so its tabs read the login
 * state again. Others find and type into views and read toasts, field errors and dialogs. Server
 * replies arrive later, so toast() polls for them, while checks made on the screen alone are read
 * at once. SMS screens are built only through sms() and destroyed after each test.
 */
package com.cyrano.read1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static com.cyrano.read1.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.cyrano.zyyd_new.activity.H5Activity;
import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.person.activity.*;
import com.cyrano.zyyd_new.utils.CacheUtils;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;

/** Account jobs (issue 11): the 我的 tab, log in, register, passwords, favourites, feedback, settings, log out. */
public class AccountTest extends AppTest {
    /**
     * Incremented before each format, so the first new account ends in 0001 and no number repeats
     * within one run.
     */
    private static int phones;
    private final java.util.List<ActivityController<SMSCodeActivity>> smsScreens = new java.util.ArrayList<>();

    /** The SMS screen the app started. Its 300 s countdown thread outlives it: the screen is closed after the test. */
    private SMSCodeActivity sms(Activity from) {
        // setup() runs create, start and resume on the Intent the app started. The controller is
        // kept so closeSmsScreens can destroy the screen.
        smsScreens.add(Robolectric.buildActivity(SMSCodeActivity.class, startedFrom(from, SMSCodeActivity.class)).setup());
        return smsScreens.get(smsScreens.size() - 1).get();
    }

    @After
    public void closeSmsScreens() {
        // Each screen goes through pause, stop and destroy in that order, after the test's checks
        // have run.
        smsScreens.forEach(c -> c.pause().stop().destroy());
    }

    /** A fresh number, registered directly with the stand-in. */
    private static String newAccount() throws IOException {
        String phone = String.format("1390000%04d", ++phones);
        // The code must be sent first, because register reads it back from the server with
        // smsCodeOf. Every account made here has the password abc123, which the tests then log in
        // with.
        api("member.smscode.send", "{\"mobile\":\"" + phone + "\"}");
        api("member.user.register", "{\"mobile\":\"" + phone + "\",\"sms_code\":\"" + server.smsCodeOf(phone)
                + "\",\"password\":\"abc123\"}");
        return phone;
    }

    private static void api(String act, String param) throws IOException {
        // Posts act and the URL-encoded JSON param as a form body to the server's rest endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/open_api/rest2.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("act=" + act + "&param=" + URLEncoder.encode(param, "UTF-8")).getBytes(UTF_8));
        }
        // Reading the status sends the request and waits for the reply; neither the status nor the
        // body is checked.
        c.getResponseCode();
    }

    private static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Back on the main screen: its tabs read the login state again. */
    private static MainActivity back(ActivityController<MainActivity> main) {
        // The calls follow the order a screen goes through when the user returns to it.
        return main.pause().stop().restart().start().resume().get();
    }

    /** The 关注 tab's link (the first tab page that has one). */
    private static void followTab(MainActivity main, int link) {
        click(main, txt_attention);
        click(main, link);
    }

    /** HeaderFragment's view, inside the support library's wrapper. */
    private static View header(Activity main) {
        return ((ViewGroup) ((ViewGroup) main.findViewById(replace_fragment)).getChildAt(0)).getChildAt(0);
    }

    private static int prompts(View v, boolean loggedIn) {
        // Counts views with id layout_login_register across the whole tree and asserts that each
        // is hidden when logged in and shown when not. Two prompts give 2, the least that
        // assertEveryTab accepts.
        int found = v.getId() == layout_login_register ? 1 : 0;
        if (found == 1) {
            assertEquals(loggedIn ? View.GONE : View.VISIBLE, v.getVisibility());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found += prompts(((ViewGroup) v).getChildAt(i), loggedIn);
        }
        return found;
    }

    /** 关注 and 下载 show login prompts, and 我的 its logged-out header, exactly when logged out. */
    private static void assertEveryTab(Activity main, boolean loggedIn) {
        assertTrue(prompts(main.getWindow().getDecorView(), loggedIn) >= 2);
        // The header's logged-in layout must be visible exactly when logged in, and PersonUtil
        // must agree.
        assertEquals(loggedIn ? View.VISIBLE : View.GONE, header(main).findViewById(layout_login).getVisibility());
        assertEquals(loggedIn, PersonUtil.isLogin(main));
    }

    private static void type(Activity a, Object... idsAndTexts) {
        // Arguments alternate id and text; an odd count ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(webview)).getLastLoadedUrl();
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void toast(String text) {
        // Polls until the latest toast has this text. It is used for toasts raised after a server
        // reply; checks made on the screen alone use lastToast() directly.
        waitFor(() -> text.equals(lastToast()));
    }

    private static String error(Activity a, int id) {
        // String.valueOf makes a field with no error read as the text null instead of throwing.
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    private static void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted, such as starting the next
        // screen, before the test looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void meTabHeaderShowsTheAccountAndCard() {
        ActivityController<MainActivity> main = main();
        click(main.get(), txt_person);
        // When logged out, the header shows its logged-out layout, and a tap on it leads to
        // LoginActivity.
        assertEquals(View.VISIBLE, header(main.get()).findViewById(layout_unlogin).getVisibility());
        header(main.get()).performClick();
        startedFrom(main.get(), LoginActivity.class);
        logIn("13800000001", "abc123");
        View header = header(back(main));
        // The number is shown with its middle four digits masked: the first three and last four
        // are kept.
        assertEquals("138****0001", text(header, txt_count));
        assertEquals("未购买阅读卡", text(header, txt_vip));
        header.performClick();
        // The account page shows the same card state as the header.
        assertEquals("未购买阅读卡", text(open(main.get(), CountManagerActivity.class), txt_card_status));
    }

    @Test
    public void logInFromTheFollowTab() {
        ActivityController<MainActivity> main = main();
        assertEveryTab(main.get(), false);
        followTab(main.get(), txt_login);
        LoginActivity login = open(main.get(), LoginActivity.class);
        click(login, btn_login);
        // An empty account or an empty password is refused on the screen, so those toasts are read
        // at once. The wrong password is refused by the server, so that toast is waited for.
        assertEquals("请输入账号", lastToast());
        type(login, edit_account, "13800000002");
        click(login, btn_login);
        assertEquals("请输入密码", lastToast());
        type(login, edit_password, "abc124");
        click(login, btn_login);
        toast("密码错误");
        type(login, edit_password, "abc123");
        click(login, btn_login);
        // A successful login finishes the login screen, and every tab must then show the logged-in
        // state.
        waitFor(login::isFinishing);
        assertEveryTab(back(main), true);
    }

    @Test
    public void registerANewNumber() {
        MainActivity main = main().get();
        followTab(main, txt_register);
        RegisterActivity register = open(main, RegisterActivity.class);
        type(register, edit_count, "12000000000");
        click(register, btn_next);
        // This number's second digit is 2, outside 3 to 9, so the field error appears.
        assertEquals("请输入正确的手机号！", error(register, edit_count));
        type(register, edit_count, "13800000001");
        click(register, btn_next);
        // The dialog text is the one Utils.showRegisteredLoginDialog builds, and its OK button
        // opens LoginActivity.
        assertEquals("该手机号已注册，是否直接登录？", dialog());
        assertNull(shadowOf(register).getNextStartedActivity()); // the bad number was never sent
        clickOk();
        startedFrom(register, LoginActivity.class);
        // A number not yet registered moves on to the SMS screen.
        type(register, edit_count, "13911112222");
        click(register, btn_next);
        SMSCodeActivity sms = sms(register);
        waitFor(() -> "已向手机13911112222发送验证信息".equals(text(sms, txt_tip)));
        assertFalse(sms.findViewById(txt_sms_code).isClickable()); // no second code while the first counts down
        type(sms, edit_sms_code, "12a456");
        assertFalse(sms.findViewById(btn_ensure).isClickable()); // no password yet
        type(sms, edit_psd, "abc");
        click(sms, btn_ensure);
        // The letter in the code is reported before the too-short password, so the code is checked
        // first.
        assertEquals("含有非法字符，请重新输入验证码！", error(sms, edit_sms_code));
        String code = server.smsCodeOf("13911112222"); // read from the stand-in's log
        // A well-formed code that cannot match: 654321 if the real code is 123456, otherwise
        // 123456.
        type(sms, edit_sms_code, code.equals("123456") ? "654321" : "123456");
        click(sms, btn_ensure);
        // With the code well formed, the three-character password is reported next.
        assertEquals("请输入6-20位英文或数字", error(sms, edit_psd));
        type(sms, edit_psd, "abc123");
        click(sms, btn_ensure);
        // The wrong code passes the screen's checks and is refused by the server.
        toast("验证码错误或者验证码已超过300秒有效期");
        type(sms, edit_sms_code, code);
        click(sms, btn_ensure);
        Intent welcome = startedFrom(sms, MainActivity.class);
        // Registration ends on MainActivity with isFirstLogin true. Launching that Intent shows
        // the dialog that Utils.welcome builds.
        assertTrue(welcome.getBooleanExtra("isFirstLogin", false));
        MainActivity home = launch(MainActivity.class, welcome);
        assertEquals("注册成功，欢迎使用！", dialog());
        assertEveryTab(home, true);
    }

    @Test
    public void resetAForgottenPassword() throws IOException {
        String phone = newAccount();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, edit_account, phone);
        click(login, txt_forget_password);
        SMSCodeActivity sms = sms(login);
        // Waits until the server has issued a code for the number before typing it in.
        waitFor(() -> server.smsCodeOf(phone) != null);
        type(sms, edit_sms_code, server.smsCodeOf(phone), edit_psd, "new_pw1");
        click(sms, btn_ensure);
        // new_pw1 contains an underscore, which is neither a letter nor a digit.
        assertEquals("含有非法字符，请重新输入密码！", error(sms, edit_psd));
        type(sms, edit_psd, "newpw1");
        click(sms, btn_ensure);
        assertEquals("密码已修改，请登录！", dialog());
        clickOk();
        // The success dialog's OK button opens a login screen, where the old password fails and
        // the new one works.
        LoginActivity again = open(sms, LoginActivity.class);
        type(again, edit_account, phone, edit_password, "abc123");
        click(again, btn_login);
        toast("密码错误");
        logIn(phone, "newpw1");
    }

    @Test
    public void changePasswordFromTheAccountPage() throws IOException {
        String phone = newAccount();
        logIn(phone, "abc123");
        MainActivity main = main().get();
        header(main).performClick();
        CountManagerActivity account = open(main, CountManagerActivity.class);
        click(account, txt_update_password);
        PasswordUpdateActivity update = open(account, PasswordUpdateActivity.class);
        changePassword(update, "abc123", "abc456", "abc457");
        // A repeat that differs from the new password is refused on the screen, so this toast is
        // read at once. The next two cases are refused by the server and waited for.
        assertEquals("重复密码错误！", lastToast());
        changePassword(update, "abc999", "abc456", "abc456");
        toast("原密码输入错误！"); // 144
        changePassword(update, "abc123", "abc123", "abc123");
        toast("新旧密码不能一致！"); // 147
        changePassword(update, "abc123", "abc456", "abc456");
        toast("修改成功！");
        PaymentTest.payAnsweredPaid(PaymentTest.payScreen(main)); // its second login takes the new password
        // The saved login details now hold the new password.
        assertEquals("abc456", new com.cyrano.zyyd_new.utils.PersonSharedPreferences(main).getUserInfo().getPassword());
    }

    private static void changePassword(PasswordUpdateActivity update, String old, String pw, String repeat) {
        // Clearing toasts first means an equal toast from an earlier attempt cannot satisfy the
        // next check.
        ShadowToast.reset();
        type(update, editText_old, old, editText_new, pw, editText_repeat, repeat);
        // With all three fields filled, the save button must be clickable.
        assertTrue(update.findViewById(btn_save).isClickable());
        click(update, btn_save);
    }

    @Test
    public void favouritesPageByTenAndOneRemovedInTheReaderLeaves() throws IOException {
        logIn("13800000001", "abc123");
        for (int i = 0; i < 11; i++) { // as if favourited in the reader
            // Article ids run from 11011 to 11016 for i 0 to 5 and from 11021 to 11025 for i 6 to
            // 10. That is eleven distinct favourites, one more than a page.
            api("member.user.favorites.add", "{\"user_id\":\"10001\",\"article_id\":\"" + (11011 + i % 6 + i / 6 * 10) + "\"}");
        }
        MainActivity main = main().get();
        click(main, txt_my_collection);
        CollectionActivity favourites = open(main, CollectionActivity.class);
        PullToRefreshListView pull = favourites.findViewById(listview);
        ListView list = pull.getRefreshableView();
        // The first page shows ten rows, and the pull loads the eleventh.
        waitFor(() -> list.getCount() == 10 + 2); // rows, and the pull header and footer
        fingerPull(pull, true);
        waitFor(() -> list.getCount() == 11 + 2);
        // Position 1 is the first favourite, after the header.
        list.performItemClick(null, 1, 0);
        Intent read = startedFrom(favourites, MagazineArticleReadActivity.class);
        MagazineArticleReadActivity reader = launch(MagazineArticleReadActivity.class, read);
        assertEquals("已收藏", text(reader, txt_collect));
        click(reader, txt_collect);
        toast("已取消收藏");
        reader.finish();
        // Delivering the reader's result to the favourites screen makes it drop the removed
        // article, bringing it back to ten rows.
        shadowOf(favourites).receiveResult(read, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals(10 + 2, list.getCount());
    }

    @Test
    public void sendFeedback() {
        ActivityController<MainActivity> main = main();
        click(main.get(), txt_my_suggestion);
        startedFrom(main.get(), LoginActivity.class);
        logIn("13800000002", "abc123");
        click(back(main), txt_my_suggestion);
        SuggestionPostActivity post = open(main.get(), SuggestionPostActivity.class);
        type(post, editText, "希望多一些科普杂志");
        // The counter shows the nine characters typed, out of 100.
        assertEquals("9/100", text(post, txt_rest_num));
        click(post, btn_post);
        toast("发送成功，感谢您的意见，我们将及时采纳！");
        // A successful send clears the input.
        assertEquals("", text(post, editText));
        type(post, editText, "   "); // only spaces: refused on the screen, nothing sent
        click(post, btn_post);
        assertEquals("输入内容不能为空！", lastToast());
    }

    @Test
    public void helpAndAboutPagesOpen() {
        MainActivity main = main().get();
        click(main, txt_my_help);
        H5Activity help = open(main, H5Activity.class);
        // Each H5 page is checked by its title and by the URL its WebView last loaded.
        assertEquals("帮助说明", text(help, txt_title));
        assertEquals("http://docs.example/appdochelp/qa.html", url(help));
        click(main, txt_my_settings);
        SettingsActivity settings = open(main, SettingsActivity.class);
        click(settings, txt_check_new);
        assertEquals("已经是最新版本啦！", lastToast());
        click(settings, txt_about);
        AboutActivity about = open(settings, AboutActivity.class);
        click(about, txt_startH5);
        H5Activity page = open(about, H5Activity.class);
        assertEquals("关于", text(page, txt_title));
        assertEquals("http://m.magazine-app.example/find/versioninfo/", url(page));
    }

    @Test
    public void settingsAreKeptAndReadByTheReaderAndThePlayer() {
        MainActivity main = main().get();
        ListView picked = main.findViewById(listview_pickedmagazine);
        GridView hotListen = main.findViewById(listview_hotlisten);
        // Both home lists must have loaded before an item can be opened.
        waitFor(() -> picked.getAdapter().getCount() > 0 && hotListen.getChildCount() > 0);
        hotListen.getChildAt(0).performClick();
        ListenDirectoryActivity book = open(main, ListenDirectoryActivity.class);
        ListView chapters = book.findViewById(listview_listen_chapter);
        waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() > 0);
        chapters.performItemClick(null, 0, 0); // on mobile data (Robolectric's), switch off
        // The dialog text is the one Utils.toOpen4G builds: playback on mobile data is held back
        // while the switch is off.
        assertEquals("当前为移动网络，您未开启2G/3G/4G模式，是否前往设置开启？", dialog());

        click(main, txt_my_settings);
        SettingsActivity settings = open(main, SettingsActivity.class);
        // Night mode and mobile data are switched on, and then the big text size is picked in the
        // size dialog.
        click(settings, txt_night_mode);
        click(settings, txt_3g_4g);
        click(settings, layout_text_size);
        ((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(txt_big)).setChecked(true);
        assertEquals("大", text(settings, txt_text_size));

        picked.performItemClick(null, 0, 0);
        TextView content = open(main, MagazineArticleReadActivity.class).findViewById(txt_article_content);
        // The reader's text is 21 sp for the big size, converted to pixels with scaledDensity.
        assertEquals(21f * content.getResources().getDisplayMetrics().scaledDensity, content.getTextSize(), 0.01f);
        assertEquals(0xff8a8a8a, content.getCurrentTextColor()); // night text colour
        chapters.performItemClick(null, 0, 0);
        // With mobile data now allowed, the same chapter starts the player service instead of
        // showing the dialog.
        assertTrue(shadowOf(book).getNextStartedService().getComponent().getClassName().endsWith(".PlayerService"));
    }

    @Test
    public void clearCacheEmptiesTheImageCache() throws IOException {
        File dir = new CacheUtils(RuntimeEnvironment.getApplication()).getImageCacheFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cover.jpg"))) {
            // 3 × 512 × 1024 is 1,572,864 bytes, exactly 1.5 × 1024 × 1024, which the settings
            // page shows as 1.5M.
            out.write(new byte[3 * 512 * 1024]);
        }
        SettingsActivity settings = launch(SettingsActivity.class, null);
        assertEquals("1.5M", text(settings, txt_text_cache));
        // Clearing the cache shows 0M and leaves the cache folder empty.
        click(settings, layout_clear_cache);
        assertEquals("0M", text(settings, txt_text_cache));
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void logOutFromSettingsTheAccountPageOrBackTwice() {
        logIn("13800000001", "abc123");
        ActivityController<MainActivity> main = main();
        click(main.get(), txt_my_settings);
        SettingsActivity settings = open(main.get(), SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(btn_exit).getVisibility());
        click(settings, btn_exit);
        // Logging out from settings, and below from the account page, must leave every tab logged
        // out.
        assertEveryTab(back(main), false);

        logIn("13800000001", "abc123");
        header(back(main)).performClick();
        click(open(main.get(), CountManagerActivity.class), btn_logout);
        assertEveryTab(back(main), false);

        logIn("13800000001", "abc123"); // back twice on the main screen, as the code does
        back(main).onBackPressed();
        // The first back press only shows the warning toast; the second runs inside exitStatusOf.
        assertEquals("再按一次退出中邮阅读", lastToast());
        exitStatusOf(() -> main.get().onBackPressed());
        // A new MainActivity starts logged out, and settings then hide the exit button.
        assertEveryTab(main().get(), false); // the app started again
        assertEquals(View.GONE, launch(SettingsActivity.class, null).findViewById(btn_exit).getVisibility());
    }
}
