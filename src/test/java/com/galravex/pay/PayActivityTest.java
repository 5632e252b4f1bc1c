/*
 * Robolectric tests of the payment screen. GMPayManager.pay starts PayActivity with a payBean
 * extra, and the screen shows the bean. It orders by a form POST to HttpConstant.appraisalUrl,
 * answered by a local MockWebServer. Then it pays through PayTask or, for WeChat, opens
 * WechatPayWebActivity and queries the order status on resume. Listener calls go to events, and
 * pay_order rows show which WeChat orders are still recorded.
 */
package com.galravex.pay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.db.GmDatabaseHelper;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.pay.bean.PayBean;
import com.galravex.pay.callback.GMPayListener;
import com.galravex.pay.wechat.WechatPayWebActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    /**
     * An order answer with number N1, the Alipay order string, and the WeChat H5 and referer URLs.
     */
    private static final String ORDER = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"order_no\":\"N1\",\"order\":\"ALI-STR\","
            + "\"mWeb_url\":\"http://127.0.0.1/h5\",\"referer\":\"http://127.0.0.1/game\"}}";
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SDKContextHolder.setContext(RuntimeEnvironment.getApplication());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpConstant.appraisalUrl = "http://127.0.0.1:" + server.getPort();
        // With status 6001 these tests see the payment reported as failed; tearDown resets it
        // after tests that change it.
        PayTask.resultStatus = "6001";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Closes the shared database so the next test opens it afresh.
        GmDatabaseHelper.Companion.close();
        PayTask.resultStatus = "6001";
    }

    /**
     * Pays from a plain host activity, then builds PayActivity from the intent that pay() started,
     * optionally without its payBean.
     */
    private ActivityController<PayActivity> open(boolean withBean) {
        PayBean bean = new PayBean();
        bean.setServer_name("S1");
        bean.setRole_name("R1");
        bean.setRole_id("9");
        bean.setPrice("6.00");
        bean.setProps_name("Gems");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GMPayManager.pay(game, bean, new GMPayListener() {
            public void onPayOrderSuccess(String order, int payType) { events.add("order " + order + " " + payType); }
            public void onPayOrderError(String msg) { events.add("refused " + msg); }
            public void onPaySuccess(int payType) { events.add("paid " + payType); }
            public void onPayError(String msg) { events.add("unpaid " + msg); }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (!withBean) intent.removeExtra("payBean");
        return Robolectric.buildActivity(PayActivity.class, intent).setup();
    }

    private static View view(Activity a, String id) {
        // Views are looked up by resource name through ProxyUtils.
        return a.findViewById(ProxyUtils.getControl(a, id));
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** Runs the main looper, moving its clock on, until cond holds. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 250 rounds, each moving the looper clock on by 100 ms and sleeping 20 ms for
        // background threads; fails if cond never holds.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private String form() throws InterruptedException {
        // Waits up to 5 s for the next request; if none comes, takeRequest returns null and
        // getBody throws.
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    private static long rows() {
        // A WeChat order's row stays in pay_order after a failed payment and is gone after a paid
        // one.
        return DatabaseUtils.queryNumEntries(GmDatabaseHelper.Companion.db(), "pay_order");
    }

    private void answer(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    private void status(String status) {
        // A status-query answer for order N1.
        answer("{\"code\":200,\"msg\":\"ok\",\"data\":{\"order_no\":\"N1\",\"status\":\"" + status + "\"}}");
    }

    @Test
    public void screenShowsBeanAndCloseWaitsForPayment() throws Exception {
        PayActivity a = open(true).get();
        // The title puts the server name in brackets, then a dash and the role name.
        assertEquals("【S1】- R1", text(a, "tv_pay_game_info"));
        assertEquals("¥6.00", text(a, "tv_pay_money"));
        assertEquals("Gems", text(a, "tv_pay_msg"));
        view(a, "back").performClick();
        // With nothing paid, back finishes the screen at once.
        assertTrue(a.isFinishing());

        // Without a bean nothing is ordered; the WeChat tap leaves the loading view running.
        PayActivity b = open(false).get();
        view(b, "iv_pay_ali").performClick();
        // qt_pay reveals the WeChat option wx_pay.
        view(b, "qt_pay").performClick();
        assertEquals(View.VISIBLE, view(b, "wx_pay").getVisibility());
        view(b, "iv_pay_wxchat").performClick();
        view(b, "back").performClick();
        // After the WeChat tap, back keeps the screen open and shows a toast instead.
        assertFalse(b.isFinishing());
        assertEquals("支付中...请稍后", ShadowToast.getTextOfLatestToast());
        // No order request was sent without a bean.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void alipayOrdersPaysAndReports() throws Exception {
        answer(ORDER);
        PayActivity a = open(true).get();
        view(a, "iv_pay_ali").performClick();
        String form = form();
        // The Alipay order form carries pay_way 1, the role id and a sign.
        assertTrue(form, form.contains("pay_way=1") && form.contains("role_id=9") && form.contains("sign="));
        await(a::isFinishing);
        // The order string from ORDER was handed to PayTask.
        assertEquals("ALI-STR", PayTask.lastOrderInfo);
        assertEquals(List.of("order N1 1", "unpaid 支付失败"), events);
        // Alipay orders leave no pay_order row.
        assertEquals(0, rows());

        events.clear();
        PayTask.resultStatus = "9000";
        answer(ORDER);
        PayActivity b = open(true).get();
        // iv_pay_hb orders with pay_way 12 and reports 12 to the listener.
        view(b, "iv_pay_hb").performClick();
        assertTrue(form().contains("pay_way=12"));
        await(b::isFinishing);
        assertEquals(List.of("order N1 12", "paid 12"), events);

        events.clear();
        // A code 500 answer refuses the order with its msg, shows it as a toast and leaves the
        // screen open.
        answer("{\"code\":500,\"msg\":\"sold out\"}");
        PayActivity c = open(true).get();
        view(c, "iv_pay_ali").performClick();
        await(() -> !events.isEmpty());
        assertEquals(List.of("refused sold out"), events);
        assertEquals("sold out", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
    }

    @Test
    public void wechatOpensPageAndAsksStatus() throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Installing a package of this name makes WeChat count as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        // Runs once ending in success and once ending in fail.
        for (String last : new String[] {"success", "fail"}) {
            events.clear();
            answer(ORDER);
            ActivityController<PayActivity> c = open(true);
            PayActivity b = c.get();
            view(b, "qt_pay").performClick();
            view(b, "iv_pay_wxchat").performClick();
            assertTrue(form().contains("pay_way=2"));
            await(() -> !events.isEmpty());
            Intent web = shadowOf(b).getNextStartedActivity();
            assertEquals(WechatPayWebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("http://127.0.0.1/h5", web.getStringExtra("URL"));
            assertEquals("http://127.0.0.1/game", web.getStringExtra("referer"));
            // The WeChat order is recorded before payment.
            assertEquals(1, rows());
            // The resumed screen asks three times: the two fails are retried, and the third answer
            // decides, paid with the row removed or unpaid with the row kept.
            status("fail");
            status("fail");
            status(last);
            c.pause().resume();
            await(b::isFinishing);
            for (int i = 0; i < 3; i++) assertTrue(form().contains("order_no=N1"));
            assertEquals(last.equals("success") ? "paid 2" : "unpaid 支付失败", events.get(1));
            assertEquals(last.equals("success") ? 0 : 1, rows());
        }

        // Without WeChat, the order is still sent but ends in a toast, a stopped loading view and
        // no page started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        answer(ORDER);
        PayActivity a = open(true).get();
        view(a, "qt_pay").performClick();
        view(a, "iv_pay_wxchat").performClick();
        form();
        await(() -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        // A null animation means the loading animation was cleared.
        assertNull(view(a, "pay_loading_view").getAnimation());
        assertNull(shadowOf(a).getNextStartedActivity());

        // an order refused with no body stops the loading view too
        events.clear();
        server.enqueue(new MockResponse().setResponseCode(500));
        PayActivity e = open(true).get();
        view(e, "qt_pay").performClick();
        view(e, "iv_pay_wxchat").performClick();
        await(() -> !events.isEmpty());
        // A 500 with no body is refused with the fixed data-error message.
        assertEquals("refused 数据异常", events.get(0));
        assertNull(view(e, "pay_loading_view").getAnimation());

        // a failed status query ends the wait: the loading view stops, so the screen can close
        events.clear();
        answer(ORDER);
        ActivityController<PayActivity> d = open(true);
        view(d.get(), "qt_pay").performClick();
        view(d.get(), "iv_pay_wxchat").performClick();
        await(() -> !events.isEmpty());
        // The status query is answered with code 500 and msg busy.
        answer("{\"code\":500,\"msg\":\"busy\"}");
        d.pause().resume();
        await(() -> events.size() == 2);
        assertEquals("unpaid busy", events.get(1));
        assertNull(view(d.get(), "pay_loading_view").getAnimation());
    }

    @Test
    public void wechatPageSendsRefererAndOpensWechat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WechatPayWebActivity.class)
                .putExtra("URL", "http://127.0.0.1/h5").putExtra("referer", "http://127.0.0.1/game");
        WechatPayWebActivity a = Robolectric.buildActivity(WechatPayWebActivity.class, intent).setup().get();
        // The page's WebView is the first child of the content view.
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/h5", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/game", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // weixin links are overridden rather than loaded and are started as an ACTION_VIEW intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?x=1"));
        Intent wx = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        assertEquals("weixin://wap/pay?x=1", wx.getDataString());
    }
}
