package com.galravex.statistics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.bean.LogOuterClass;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.statistics.StatisticsSql;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.HttpManager;
import com.galravex.statistics.bean.*;
import com.galravex.statistics.constant.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.*;

import okhttp3.mockwebserver.*;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The SDK server and the log service: one TLS MockWebServer on 127.0.0.1, trusted JVM-wide. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galravex.statistics.constant") // its clock follows the looper
public class StatisticsTest {
    /**
     * Filled on the server's dispatcher thread and read by the test thread, so it must be a
     * blocking, thread-safe queue.
     */
    static final BlockingQueue<RecordedRequest> logs = new LinkedBlockingQueue<>();
    /**
     * Counts stsToken requests, so a test can check that one failed send asks for exactly one new
     * token.
     */
    static final AtomicInteger tokens = new AtomicInteger();
    /**
     * Written by the test and read on the server thread, hence volatile.
     */
    static volatile int logCode;
    /**
     * Built on the first start() and reused by later starts.
     */
    static MockWebServer server;
    final StatisManager s = StatisManager.INSTANCE;
    /**
     * Its single "k":"v" entry shows up in the sent properties, e.g. "6 o1 v" for a pay event.
     */
    final Map<String, Object> mp = Map.of("k", "v");

    void start() throws Exception {
        if (server == null) {
            // The temp file is deleted at once so only its path is kept and keytool writes a fresh
            // keystore there.
            File ks = File.createTempFile("stat", ".p12");
            ks.delete();
            char[] pw = "secret".toCharArray();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", ks.getPath(),
                    "-storepass", "secret").start().waitFor();
            // The same keystore serves as the JVM trust store, so the SDK's HTTPS calls accept
            // this self-signed certificate.
            System.setProperty("javax.net.ssl.trustStore", ks.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            var k = KeyStore.getInstance("PKCS12");
            k.load(new FileInputStream(ks), pw);
            var f = KeyManagerFactory.getInstance("SunX509");
            f.init(k, pw);
            var c = SSLContext.getInstance("TLS");
            // Key managers only: the server presents its certificate and asks for no client
            // certificate.
            c.init(f.getKeyManagers(), null, null);
            server = new MockWebServer();
            server.useHttps(c.getSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    // Log-service sends, whose path ends in the token's logstore "stat", get
                    // whatever status the test has set in logCode.
                    if (r.getPath().startsWith("/logstores/stat/")) {
                        logs.add(r);
                        return new MockResponse().setResponseCode(logCode);
                    }
                    // A path ending in stsToken is the token refresh and gets key id k2; any other
                    // path gets the start's permission answer with key id k, statistical 1,
                    // vip_level 1 and the token inside.
                    boolean sts = r.getPath().endsWith("stsToken");
                    String tok = "{\"accessKeyId\":\"" + (sts ? "k2" : "k") + "\",\"accessKeySecret\":\"s\","
                            + "\"project\":\"127.0.0\",\"endpoint\":\"1:" + server.getPort() + "\",\"logStore\":\"stat\"}";
                    if (sts) tokens.incrementAndGet();
                    return new MockResponse().setBody("{\"code\":200,\"data\":"
                            + (sts ? tok : "{\"statistical\":1,\"vip_level\":1,\"sts_token\":" + tok + "}") + "}");
                }
            });
            // Port 0 picks any free port, read back through getPort().
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        }
        HttpConstant.appraisalUrl = "https://127.0.0.1:" + server.getPort();
        HttpManager.isInit = false;
        logCode = 200;
        logs.clear();
        GMSDKUtil.init(RuntimeEnvironment.getApplication(), "app1", "ch1");
        // The start sends at least one log, so its arrival shows that the permission answer and
        // token were handled.
        waitFor(() -> !logs.isEmpty());
    }

    @After
    public void end() {
        // Clearing the cache keeps a failed event from one test from being replayed by the next
        // test's start.
        StatisticsSql.INSTANCE.delete();
        s.exitGame();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so callbacks
     * posted from network threads run.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Advances the paused looper's clock, firing postDelayed work such as the 60 s online-time
     * timer.
     */
    static void tick(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Log requests until 700 ms of quiet: LogGroup contents, or "json": the body. */
    static List<Map<String, String>> drain() throws Exception {
        List<Map<String, String>> l = new ArrayList<>();
        for (RecordedRequest r; (r = logs.poll(700, TimeUnit.MILLISECONDS)) != null; ) {
            var m = new HashMap<String, String>();
            m.put("auth", r.getHeader("Authorization"));
            if (r.getHeader("Content-Type").contains("protobuf")) {
                for (LogOuterClass.Content c : LogOuterClass.LogGroup.parseFrom(r.getBody().readByteArray()).getLogs(0).getContentsList())
                    m.put(c.getKey(), c.getValue());
            } else m.put("json", r.getBody().readUtf8());
            l.add(m);
        }
        return l;
    }

    /**
     * Sorted, because the sends run on their own threads and arrive in no fixed order.
     */
    static String names(List<Map<String, String>> l) throws Exception {
        List<String> n = new ArrayList<>();
        for (Map<String, String> m : l)
            n.add(m.containsKey("json") ? m.get("json") : new JSONObject(m.get("event")).getString("name"));
        Collections.sort(n);
        return n.toString();
    }

    static RoleStatisBean role() {
        RoleStatisBean r = new RoleStatisBean();
        r.setServer_id("s1");
        r.setRole_id("r1");
        r.setJob_id("j1");
        return r;
    }

    static PayStatisBean pay() {
        PayStatisBean p = new PayStatisBean();
        p.setAmount(6);
        p.setOrder_id("o1");
        p.setChannel("c");
        p.setProdid("p1");
        p.setRole_name("n");
        p.setRole_level("1");
        p.setServer_name("sn");
        p.setRole_id("r1");
        p.setServer_id("s1");
        return p;
    }

    @Test
    public void startReplaysCacheAndTimerReportsOnlineTime() throws Exception {
        SDKContextHolder.setContext(RuntimeEnvironment.getApplication());
        StatisticsSql.INSTANCE.insert("{\"old\":1}");
        start();
        // The cached row is replayed as a JSON array holding its string, beside the start's
        // device_login.
        assertEquals("[[\"{\\\"old\\\":1}\"], device_login]", names(drain()));
        waitFor(() -> StatisticsSql.INSTANCE.query().isEmpty());
        s.setLogin("u1");
        s.enterGame(role());
        assertEquals("[game_login, user_login]", names(drain()));
        tick(60);
        Map<String, String> m = drain().get(0);
        JSONObject p = new JSONObject(m.get("properities"));
        // Kept to check that the next report, after another 60 s tick, gives t + 60.
        int t = p.getInt("times");
        assertEquals("{\"id\":\"u1\"}", m.get("user"));
        assertEquals("s1 r1 j1", p.get("servid") + " " + p.get("role_id") + " " + p.get("job_id"));
        // The game's activity stopped 61 s: no play_game; started again: device_login.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // Discards whatever the new activity's start sent.
        drain();
        game.pause().stop();
        tick(61);
        game.start();
        assertEquals("[device_login]", names(drain()));
        // Away 10 s: no device_login; the restarted timer reports without the cleared user and role,
        // and a failed play_game is not cached.
        game.stop();
        tick(10);
        game.start();
        s.exitGame();
        logCode = 401;
        tick(60);
        List<Map<String, String>> l = drain();
        assertEquals("[play_game]", names(l));
        assertEquals("null {\"times\":" + (t + 60) + "}", l.get(0).get("user") + " " + l.get(0).get("properities"));
        // A 401 from the log service fetches a new token, whose key id k2 replaces k.
        waitFor(() -> "k2".equals(SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_ID()));
        // The failed play_game was not written to the cache.
        assertTrue(StatisticsSql.INSTANCE.query().isEmpty());
        s.printDeviceInfo();
        assertTrue(ShadowLog.getLogsForTag("StatisticsConstant").stream().anyMatch(i -> i.msg.startsWith("getDeviceInfo: {device_id=")));
    }

    @Test
    public void eachCallSendsItsEventUnderTheRules() throws Exception {
        start();
        drain();
        s.setBoxID("b1");
        s.setLogin("u1", mp);
        assertEquals("[user_login]", names(drain()));
        s.setPayFinish(pay(), mp);
        Map<String, String> m = drain().get(0);
        JSONObject e = new JSONObject(m.get("event"));
        JSONObject p = new JSONObject(m.get("properities"));
        assertEquals("charge track b1 {\"id\":\"u1\"}", e.get("name") + " " + e.get("type") + " " + m.get("boxid") + " " + m.get("user"));
        // The Authorization header carries the token's key id k after "LOG ".
        assertTrue(e.has("time") && m.get("auth").startsWith("LOG k:"));
        assertEquals("6 o1 v", p.get("amount") + " " + p.get("order_id") + " " + p.get("k"));
        s.setRegister("u1", mp);
        s.enterGame(role(), mp);
        s.setCreateRole(role(), mp);
        s.setRoleUpgrade(role());
        s.setPrePay(pay(), mp);
        s.setAccessPage(mp);
        s.setOnEvent("custom", mp);
        assertEquals("[create_role, custom, game_login, prepay, pv, role_upgrade, user_register]", names(drain()));
        PayStatisBean bad = pay();
        // An empty server_id is refused and logged under StatisManager; the [] at 1071 confirms
        // nothing was sent.
        bad.setServer_id("");
        s.setPrePay(bad);
        assertTrue(ShadowLog.getLogsForTag("StatisManager").get(0).msg.contains("server_id"));
        // With the statistics level at 0, neither the map login nor the custom event is sent.
        SDKConstant.INSTANCE.setSDK_STATISTICS_VIP(0);
        s.setLogin("u1", mp);
        s.setOnEvent("custom", mp);
        assertEquals("[]", names(drain()));
        // With MONITOR_TRIPARTITE set, the custom event is sent even at level 0.
        HttpConstant.SDK_TRIPARTITE = HttpConstant.MONITOR_TRIPARTITE;
        s.setOnEvent("custom", mp);
        assertEquals("[custom]", names(drain()));
        // Manual login and pay events: sent only with a map.
        StatisConstant.INSTANCE.init(RuntimeEnvironment.getApplication(), "app1", "ch1", 1, 1);
        SDKConstant.INSTANCE.setSDK_STATISTICS_VIP(1);
        // Login without a map, login with an empty map and prepay with a null map all send
        // nothing; only the prepay with mp and the re-init's device_login arrive.
        s.setLogin("u1");
        s.setLogin("u1", Map.of());
        s.setPrePay(pay(), null);
        s.setPrePay(pay(), mp);
        assertEquals("[device_login, prepay]", names(drain()));
    }

    @Test
    public void failedEventIsCachedAnd401RefreshesToken() throws Exception {
        start();
        drain();
        tokens.set(0);
        // A 500 leaves the event in the cache.
        logCode = 500;
        s.setAccessPage(mp);
        waitFor(() -> StatisticsSql.INSTANCE.query().size() == 1);
        // A 401 caches the event as well and triggers one token refresh, counted from the reset at
        // 1089.
        logCode = 401;
        s.setAccessPage(mp);
        waitFor(() -> StatisticsSql.INSTANCE.query().size() == 2);
        waitFor(() -> "k2".equals(SDKConstant.INSTANCE.getALIYUN_ACCESS_KEY_ID()));
        assertEquals(1, tokens.get());
        // The cached row is the full event JSON, including appid, channel, the device block and
        // net_type.
        JSONObject j = new JSONObject(StatisticsSql.INSTANCE.query().get(0).getInfo());
        assertEquals("pv app1 ch1", j.getJSONObject("event").get("name") + " " + j.get("appid") + " " + j.get("channel"));
        assertTrue(j.getJSONObject("device").has("device_id") && j.has("net_type"));
    }
}
