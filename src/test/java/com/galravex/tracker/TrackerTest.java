package com.galravex.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.bean.LogOuterClass.LogGroup;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.GmDatabaseHelper;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.BaseHttpRequest;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.HttpManager;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.lib.network.urlhttp.helper.HttpRequestHelper;
import com.galravex.tracker.util.Constants.InitStatus;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// own sandbox: the tracker's singletons (token URL, status) must not come from other test classes
@Config(instrumentedPackages = "com.galravex.tracker")
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    // srv: SDK server and the game's calls (http); log: the log service (https, 127.0.0.1)
    static MockWebServer srv, log;
    static final List<String> tokens = new CopyOnWriteArrayList<>();
    // the log service's URLs carry the blacklisted name, as its real host does
    static final String LOG_PATH = "/log.aliyuncs.com";
    Application app;
    TrackModuleService svc;

    @Before
    public void setUp() throws Exception {
        if (srv == null) {
            File ks = new File(System.getProperty("java.io.tmpdir"), "tracker-test.p12");
            ks.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                    "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=t", "-ext", "san=ip:127.0.0.1").start().waitFor();
            KeyStore k = KeyStore.getInstance("PKCS12");
            k.load(new FileInputStream(ks), "secret".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(k, "secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(k);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            log = new MockWebServer();
            log.useHttps(ssl.getSocketFactory(), false);
            log.start();
            srv = new MockWebServer();
            srv.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    if (r.getPath().equals("/api/v1/app/stsToken")) {
                        tokens.add(r.getBody().readUtf8());
                        return new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\",\"data\":{\"accessKeyId\":\"kid\",\"accessKeySecret\":\"ks\","
                                + "\"securityToken\":\"st\",\"project\":\"127\",\"endpoint\":\"0.0.1:" + log.getPort() + LOG_PATH + "\",\"logStore\":\"apm\"}}");
                    }
                    return new MockResponse().setResponseCode(r.getPath().startsWith("/g404") ? 404 : 200).setBody("{\"code\":200}");
                }
            });
            srv.start();
            HttpConstant.appraisalUrl = "http://127.0.0.1:" + srv.getPort();
        }
        app = RuntimeEnvironment.getApplication();
        SDKContextHolder.setContext(app);
        GmDatabaseHelper.Companion.close();
        HttpRequestHelper.release();
        HttpManager.isInit = false;
        svc = (TrackModuleService) SDKServiceUtil.getTrackService();
        svc.trackModulePreInit();
    }

    @Test
    public void permittedRunCachesThenUploadsAndRefreshesToken() throws Exception {
        svc.setTrackOptions("u1", "s1");
        svc.trackModuleInit(app, 1, 0);
        assertEquals(InitStatus.HAS_PERMISSION, TrackManager.initStatus());
        urlCall("/g404", null);
        new BaseHttpRequest<Object>() {
            protected TypeReference setTypeReference() { return null; }
            public String setBaseUrl() { return HttpConstant.appraisalUrl; }
            public String setUrl() { return "/ok"; }
        }.sendGetRequest();
        // token call and both game calls are cached until the token answer is handled
        waitFor(() -> TrackLogSql.INSTANCE.query().size() == 3);
        String rows = TrackLogSql.INSTANCE.query().toString();
        for (String s : new String[]{"/g404\",\"method\":\"GET\",\"status_code\":404", "/ok\",\"method\"", "stsToken", "\"user_id\":\"u1\"", "\"server_id\":\"s1\"", "\"cpu\"", "\"battery\""}) {
            assertTrue(s, rows.contains(s));
        }
        log.enqueue(new MockResponse());
        log.enqueue(new MockResponse().setResponseCode(401).setBody("{\"errorCode\":\"Unauthorized\"}"));
        waitFor(() -> idle() && TrackManager.initStatus() == InitStatus.DONE);
        assertTrue(tokens.get(0).contains("\"module\":\"apm\""));
        assertEquals("https://127.0.0.1:" + log.getPort() + LOG_PATH, HttpConstant.trackUrl);
        // rate 0: of the cached rows only the 404 goes, as one batch
        RecordedRequest batch = log.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(LOG_PATH + "/logstores/apm/shards/lb", batch.getPath());
        assertTrue(batch.getHeader("Authorization").startsWith("LOG kid:"));
        LogGroup group = LogGroup.parseFrom(batch.getBody().readByteArray());
        assertEquals(1, group.getLogsCount());
        assertTrue(group.toString().contains("\\\"status_code\\\":404"));
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());

        urlCall("/g404", null);
        LogGroup one = LogGroup.parseFrom(log.takeRequest(10, TimeUnit.SECONDS).getBody().readByteArray());
        assertTrue(one.toString().contains("\\\"status_code\\\":404"));
        // answered 401: a new token is asked, and that call is not tracked (the filter clears the flag)
        waitFor(() -> idle() && tokens.size() == 2);
        waitFor(() -> !ReportDataManager.get().mIsRefreshToken);
        assertTrue(ReportDataManager.get().reportFilter("https://p.cn-x.log.aliyuncs.com/logstores/apm/shards/lb"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        assertEquals(1, shadowOf(app).getReceiversForIntent(battery).size());
        TrackManager.exit();
        assertTrue(shadowOf(app).getReceiversForIntent(battery).isEmpty());
        assertEquals(InitStatus.UNKNOWN, TrackManager.initStatus());

        // a new start, every call sampled: the log service stays untracked, so a call gives one upload
        for (int i = 0; i < 3; i++) log.enqueue(new MockResponse());
        Context game = new ContextWrapper(app);
        svc.trackModuleInit(game, 1, 100);
        assertSame(game, TrackManager.getContext());
        waitFor(() -> idle() && TrackManager.initStatus() == InitStatus.DONE);
        assertTrue(LogGroup.parseFrom(log.takeRequest(10, TimeUnit.SECONDS).getBody().readByteArray()).toString().contains("stsToken"));
        urlCall("/ok", null);
        String upload = LogGroup.parseFrom(log.takeRequest(10, TimeUnit.SECONDS).getBody().readByteArray()).toString();
        assertTrue(upload, upload.contains("/ok") && !upload.contains("logstores"));
        Thread.sleep(500);
        idle();
        assertNull(log.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void noPermissionDropsCacheAndTracksNothing() throws Exception {
        TrackLogSql.INSTANCE.insert("{}");
        svc.trackModuleInit(app, 0, 100);
        assertEquals(InitStatus.NO_PERMISSION, TrackManager.initStatus());
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
        // were it tracked, the 404 would be cached or uploaded here
        HttpConstant.trackUrl = "https://127.0.0.1:" + log.getPort();
        SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_SECRET("ks");
        int uploads = log.getRequestCount();
        boolean[] done = {false};
        urlCall("/g404", new AbsBaseRequest.CallBack<Object>() {
            public void onRequestDefeat(com.galravex.lib.network.net.bean.ResponseBean r) { done[0] = true; }
        });
        waitFor(() -> idle() && done[0]);
        Thread.sleep(300);
        assertTrue(TrackLogSql.INSTANCE.query().isEmpty());
        assertEquals(uploads, log.getRequestCount());
    }

    static void urlCall(String path, AbsBaseRequest.CallBack callBack) {
        AbsBaseRequest request = new AbsBaseRequest() {
            public String setBaseUrl() { return HttpConstant.appraisalUrl; }
            public String setUrl() { return path; }
        };
        request.setCallBack(callBack);
        request.sendGetThreeRequest();
    }

    static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
