/*
 * Drives the SDK the way a game would, with Robolectric as the Android host and a server whose
 * base URL comes from the standin.url property. It sets the server settings and runs
 * GMSDKUtil.init inside the first activity's creation. It waits until the permission answer has
 * set the log service URL, then reports a login, an enter-game and a custom event through
 * StatisManager. It then starts a payment, builds the pay screen from the intent the SDK fired,
 * taps the Alipay control and waits for the listener's outcomes. All waiting runs the main looper
 * by hand, because HttpRequest posts its answers there.
 */
package com.galravex.example;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.ProxyUtils;
import com.galravex.pay.GMPayManager;
import com.galravex.pay.PayActivity;
import com.galravex.pay.bean.PayBean;
import com.galravex.pay.callback.GMPayListener;
import com.galravex.statistics.bean.RoleStatisBean;
import com.galravex.statistics.constant.StatisManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The game's part, with Robolectric as the Android host, against the stand-in server
 * (stubs/server/start.sh): `mvn -Pexample test`. The stand-in's output shows what arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Outcomes the pay listener has reported, in order; await polls its size to know when the
     * payment flow has answered.
     */
    private final List<String> payOutcome = new ArrayList<>();

    @Test
    public void play() throws Exception {
        // These static settings must be in place before init, which sends the first request; the
        // property falls back to a local port.
        HttpConstant.appraisalUrl = System.getProperty("standin.url", "http://127.0.0.1:18080");
        HttpConstant.SDK_GAME_ID = "1001";
        HttpConstant.SDK_SHA1Key = "example-app-key";
        // The game starts the SDK in its first activity's onCreate, before that activity starts.
        ActivityController<Activity> launch = Robolectric.buildActivity(Activity.class).create();
        Activity game = launch.get();
        GMSDKUtil.init(game, "10001", "example");
        // Starting the activity only after init lets the lifecycle listener that init registers
        // count this start and report the foreground.
        launch.start().postCreate(null).resume().visible();
        // The permission answer starts statistics and the tracker, which asks for its token.
        await(() -> !TextUtils.isEmpty(HttpConstant.trackUrl), 10_000);
        assertFalse("no answer from " + HttpConstant.appraisalUrl + ": is stubs/server/start.sh running?",
                TextUtils.isEmpty(HttpConstant.trackUrl));
        say("SDK started, log service at " + HttpConstant.trackUrl);

        StatisManager.INSTANCE.setLogin("player-42");
        RoleStatisBean role = new RoleStatisBean();
        role.setServer_id("s1");
        role.setServer_name("Dawn");
        role.setRole_id("r-7");
        role.setRole_name("Aria");
        role.setRole_level("12");
        role.setJob_id("2");
        role.setJob_name("mage");
        StatisManager.INSTANCE.enterGame(role);
        Map<String, Object> shop = new LinkedHashMap<>();
        shop.put("shelf", "gems");
        StatisManager.INSTANCE.setOnEvent("open_shop", shop);
        say("reported a login, an enter-game and the event open_shop");
        idle(2_000);

        PayBean bean = new PayBean();
        bean.setGame_id("1001");
        bean.setServer_id("s1");
        bean.setServer_name("Dawn");
        bean.setRole_id("r-7");
        bean.setRole_name("Aria");
        bean.setRole_level("12");
        bean.setJob_id("2");
        bean.setJob_name("mage");
        bean.setUserId("player-42");
        // The trade number carries the current milliseconds, so each run places a distinct order.
        bean.setTrade_no("G-" + System.currentTimeMillis());
        bean.setPrice("6.00");
        bean.setProdid("gems60");
        bean.setProps_name("60 gems");
        GMPayManager.pay(game, bean, new GMPayListener() {
            @Override
            public void onPayOrderSuccess(String order, int payType) {
                report("order placed: " + order + " (pay type " + payType + ")");
            }

            @Override
            public void onPayOrderError(String msg) {
                report("order refused: " + msg);
            }

            @Override
            public void onPaySuccess(int payType) {
                report("paid (pay type " + payType + ")");
            }

            @Override
            public void onPayError(String msg) {
                report("not paid: " + msg);
            }
        });
        // Robolectric records the intent that pay started instead of launching it, so the pay
        // screen is built from that intent and set up by hand.
        Intent payScreen = shadowOf(game).getNextStartedActivity();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payScreen).setup().get();
        // The tap goes to the view whose id ProxyUtils.getControl returns for iv_pay_ali.
        pay.findViewById(ProxyUtils.getControl(pay, "iv_pay_ali")).performClick();
        say("opened the pay screen and tapped Alipay");
        // Two outcomes are awaited, for instance an order callback followed by a paid or not-paid
        // one; after 10 seconds the run moves on with fewer.
        await(() -> payOutcome.size() >= 2, 10_000);
        say("the payment service was handed: " + PayTask.lastOrderInfo);
        say("pay screen closed: " + pay.isFinishing());
        // Let the tracked calls of the last requests reach the log service.
        idle(2_000);
    }

    private void report(String outcome) {
        payOutcome.add(outcome);
        say("pay listener: " + outcome);
    }

    private static void say(String line) {
        System.out.println("[game] " + line);
    }

    /** Runs the main looper for a while, so that the answers to what was just sent are handled. */
    private static void idle(long millis) throws InterruptedException {
        // A condition that never holds makes await run the looper for the whole span: for 2,000 ms
        // that is at most 40 rounds, each idling the looper and then sleeping 50 ms.
        await(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested right after each idle, so one that already holds returns after a
        // single pass; when time runs out the method just returns and callers check the state
        // themselves.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
