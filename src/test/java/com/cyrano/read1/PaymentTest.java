/*
 * Checks the reading card and payment flows from the main screen. Activation with an unknown card
 * is refused, and a purchase answered unpaid or paid leaves the stored card date at "0" with no
 * permission. A failing order request only shows a toast, and PersonUtil.hasPermission follows the
 * stored date and login state. payScreen logs in, opens the buy screen and waits for its two
 * goods; pay then taps 支付 and opens the WXPayEntryActivity that follows. A test that moves
 * read1.server puts it back in finally.
 */
package com.cyrano.read1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.read1.wxapi.WXPayEntryActivity;
import com.cyrano.zyyd_new.activity.MainActivity;
import com.cyrano.zyyd_new.info.CountInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.person.activity.JHReadCardActivity;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.wxpay.AppPayActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Reading card and payment (issue 12): activation refused, purchase answered unpaid, the purchase check kept. */
public class PaymentTest extends AppTest {

    /**
     * Builds a fresh preferences wrapper on the application each call, so every assertion reads
     * the user info as it is stored at that moment.
     */
    private static CountInfo stored() {
        return new PersonSharedPreferences(RuntimeEnvironment.getApplication()).getUserInfo();
    }

    /** 我的 › 购买阅读卡, logged in, with the goods loaded. */
    private static AppPayActivity payScreen() {
        logIn("13800000001", "abc123");
        return payScreen(launch(MainActivity.class, null));
    }

    /**
     * Package-visible and taking an already launched main screen, so other tests can reach the buy
     * screen from their own state; unlike the overload above, it does not log in.
     */
    static AppPayActivity payScreen(MainActivity main) {
        main.findViewById(R.id.txt_my_buy).performClick();
        AppPayActivity pay = open(main, AppPayActivity.class);
        GridView goods = pay.findViewById(R.id.gridview);
        // The goods load asynchronously, so this waits until both are listed; the next line then
        // requires the first to be preselected, which is the one pay buys.
        waitFor(() -> goods.getAdapter().getCount() == 2);
        assertEquals(0, goods.getCheckedItemPosition());
        return pay;
    }

    /** Taps 支付 and opens the answer the payment stand-in sends back, as WeChat would. */
    private static WXPayEntryActivity pay(AppPayActivity pay) {
        pay.findViewById(R.id.btn_pay).performClick();
        return open(pay, WXPayEntryActivity.class);
    }

    @Test
    public void activatingACardIsRefused() {
        logIn("13800000001", "abc123");
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.txt_my_vip).performClick();
        JHReadCardActivity card = open(main, JHReadCardActivity.class);
        // Activation is checked step by step: with no number, then with no password, each tap is
        // refused at once with its own toast.
        assertEquals("未购买阅读卡", text(card, R.id.txt_card_status));
        card.findViewById(R.id.btn_activate).performClick();
        assertEquals("请输入卡号", ShadowToast.getTextOfLatestToast());
        ((TextView) card.findViewById(R.id.edit_card_num)).setText("8800123456");
        card.findViewById(R.id.btn_activate).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        ((TextView) card.findViewById(R.id.edit_card_password)).setText("654321");
        // Only with both fields filled does the tap wait for an answer; the rejection shows in
        // txt_tip, and the status label and permission are unchanged.
        card.findViewById(R.id.btn_activate).performClick();
        waitFor(() -> "阅读卡卡号或密码错误".equals(text(card, R.id.txt_tip)));
        assertEquals("未购买阅读卡", text(card, R.id.txt_card_status));
        assertFalse(PersonUtil.hasPermission());
    }

    @Test
    public void buyingACardIsAnsweredNotPaid() {
        WXPayEntryActivity answer = pay(payScreen());
        assertTrue(Utils.info.getPrepayid().startsWith("wx")); // the order's weixin_info, sent as the PayReq
        assertEquals("支付失败，请重试", text(answer, R.id.tv_tip));
        // An unpaid answer leaves the stored date at "0" and hasPermission false.
        assertEquals("0", stored().getTimestamp());
        assertFalse(PersonUtil.hasPermission());
    }

    /** Pays, answered paid by the stand-in at this test's own call; returns once the answer has logged in again. */
    static WXPayEntryActivity payAnsweredPaid(AppPayActivity screen) {
        WXAPIFactory.answerPaidForTest(true); // only this test's own call makes the stand-in answer paid
        WXPayEntryActivity answer;
        // The finally clears the switch even if the tap or the open throws, so no later pay in any
        // test is answered paid.
        try {
            answer = pay(screen);
        } finally {
            WXAPIFactory.answerPaidForTest(false);
        }
        assertEquals("支付成功，正在激活...", text(answer, R.id.tv_tip));
        waitFor(answer::isFinishing); // logged in again and stored what the server says
        return answer;
    }

    @Test
    public void aPaidAnswerLogsInAgainAndTheServerStillDecides() {
        WXPayEntryActivity answer = payAnsweredPaid(payScreen());
        // The paid answer logs the same user back in with the stored password, yet the date stays
        // "0" and permission stays false, so a payment answer alone grants no card.
        assertTrue(PersonUtil.isLogin(answer));
        assertEquals("10001", stored().getUserId());
        assertEquals("abc123", stored().getPassword());
        assertEquals("0", stored().getTimestamp());
        assertFalse(PersonUtil.hasPermission());
    }

    @Test
    public void aFailedOrderIsTold() throws IOException {
        AppPayActivity pay = payScreen();
        // Binding port 0 lets the system pick a free port; every path answers 500, and -1 means no
        // response body is sent.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        // Sends the app's requests to the broken server; the finally restores the shared server's
        // URL and stops this one even if the wait fails.
        System.setProperty("read1.server", "http://127.0.0.1:" + broken.getAddress().getPort());
        try {
            pay.findViewById(R.id.btn_pay).performClick();
            waitFor(() -> "网络异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("read1.server", server.getBaseUrl());
            broken.stop(0);
        }
        // No activity was started, so a failed order never reaches WXPayEntryActivity.
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void thePurchaseCheckFollowsTheStoredCard() {
        PersonSharedPreferences sp = new PersonSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(PersonUtil.hasPermission());
        logIn("13800000002", "abc123");
        assertFalse(PersonUtil.hasPermission());
        CountInfo card = sp.getUserInfo();
        card.setTimestamp("2099-12-31"); // stored by this test: no server grants one
        sp.saveUserInfo(card);
        // Logged in with a future date stored, the check passes, and the first fragment's header
        // shows that date.
        assertTrue(PersonUtil.hasPermission());
        MainActivity main = launch(MainActivity.class, null);
        // The header is the first child of the first child of replace_fragment; this lookup breaks
        // if that nesting changes.
        View header = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.replace_fragment)).getChildAt(0)).getChildAt(0);
        assertEquals("阅读有效期至 :2099-12-31", text(header, R.id.txt_vip));
        // Logging out alone revokes permission while the future date is still stored; the past
        // date below is checked while still logged out.
        sp.saveLoginState(false);
        assertFalse(PersonUtil.hasPermission());
        card.setTimestamp("2000-01-01 00:00:00");
        sp.saveUserInfo(card);
        assertFalse(PersonUtil.hasPermission());
    }

    @Test
    public void withoutACardTheGatesStayClosed() {
        logIn("13800000001", "abc123");
        MainActivity main = launch(MainActivity.class, null);
        GridView hotListen = main.findViewById(R.id.listview_hotlisten);
        waitFor(() -> hotListen.getChildCount() > 0);
        hotListen.getChildAt(0).performClick();
        ListenDirectoryActivity book = open(main, ListenDirectoryActivity.class);
        ListView chapters = book.findViewById(R.id.listview_listen_chapter);
        // The count must exceed 2 so that position 2, the third chapter, exists before it is
        // tapped.
        waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() > 2);
        chapters.performItemClick(null, 2, 0);
        // Each gate answers with a dialog naming what is missing: listening here, then reading and
        // downloading in the magazine below.
        assertEquals("您没有听书权限，清激活阅读卡", dialog());

        main.findViewById(R.id.txt_attention).performClick();
        GridView recommended = main.findViewById(R.id.grid_magazine_recommend);
        waitFor(() -> recommended.getChildCount() > 0);
        recommended.getChildAt(0).findViewById(R.id.img_attention_cover).performClick();
        MagazineDirectoryActivity issue = open(main, MagazineDirectoryActivity.class);
        ListView articles = issue.findViewById(R.id.listview_magazine_directory);
        waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getCount() > 6);
        articles.performItemClick(null, 6, 0); // the sixth article
        assertEquals("您没有阅读权限，请激活阅读卡", dialog());
        issue.findViewById(R.id.txt_download).performClick();
        assertEquals("您没有下载权限，请激活阅读卡", dialog());
    }
}
