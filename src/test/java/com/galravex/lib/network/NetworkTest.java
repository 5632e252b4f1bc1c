/*
 * Robolectric tests of the SDK's HTTP layer against a MockWebServer. urlHttpClient drives
 * URLHttpClient directly: merged headers, query encoding, interceptor and listener order, three
 * body types, main-thread callbacks and failures. absBaseRequest and baseHttpRequest drive the two
 * request base classes through their send methods. They recompute each signature the server
 * receives: a sign parameter, x-sign headers, and log-service Authorization headers over protobuf
 * LogGroups. Callbacks append to got, and await polls it while running the main looper, so results
 * are read in the order the callbacks fire.
 */
package com.galravex.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.authentication.LoginModuleInterface;
import com.galravex.lib.bean.LogOuterClass;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.BaseHttpRequest;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.network.urlhttp.*;
import com.galravex.lib.network.urlhttp.helper.AbsBaseRequest;
import com.galravex.lib.network.urlhttp.EventListener;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Counts logout calls so the tests can check that a code 50001 answer triggers exactly one.
     */
    public static class Login implements LoginModuleInterface {
        /**
         * Static, so setUp resets it before each test.
         */
        static int logouts;

        public void logout() {
            logouts++;
        }
    }

    /**
     * OK nests a data object with code 7, which success callbacks record; OUT has code 50001 and
     * msg out, which defeat callbacks record joined as 50001out.
     */
    static final String OK = "{\"code\":200,\"data\":{\"code\":7}}", OUT = "{\"code\":50001,\"msg\":\"out\"}";
    final MockWebServer server = new MockWebServer();
    /**
     * Callback results in arrival order; await(n) returns the n-th.
     */
    final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SDKContextHolder.setContext(app);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1";
        // Key for both sign and x-sign; the assert helpers recompute both with the same literal.
        HttpConstant.SDK_SHA1Key = "key";
        // Log-service credentials: logGroup expects id in Authorization, tok as the security token
        // and secret as the HMAC key.
        SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_ID("id");
        SDKConstant.INSTANCE.setALIYUN_ACCESS_KEY_SECRET("secret");
        SDKConstant.INSTANCE.setALIYUN_SECURITY_TOKEN("tok");
        Login.logouts = 0;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    void answer(String... bodies) {
        // MockWebServer serves queued bodies in order, one per request, so each test queues
        // exactly what its calls will consume.
        for (String body : bodies) server.enqueue(new MockResponse().setBody(body));
    }

    /** The n-th callback result, running the main looper while waiting. */
    Object await(int n) throws Exception {
        // Up to 500 polls at 10 ms, about five seconds, idling the main looper so posted callbacks
        // run; if the result never arrives, got.get throws an index error.
        for (int i = 0; i < 500 && got.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got.get(n - 1);
    }

    String base() {
        String url = server.url("/").toString();
        // Drops the trailing slash so paths such as /p can be appended.
        return url.substring(0, url.length() - 1);
    }

    /**
     * HMAC-SHA1 of the UTF-8 data; the key uses the platform charset, which gives the same bytes
     * for these ASCII keys.
     */
    static byte[] hmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] bytes, String format) {
        // Signum 1 reads the bytes as unsigned, and the width pads with zeros; e.g. %040x gives 40
        // hex digits for a 20-byte SHA-1 MAC, keeping any leading zeros.
        return String.format(format, new BigInteger(1, bytes));
    }

    /** The common params and a sign recomputed from them and the key. */
    static void assertSigned(String query) throws Exception {
        // A host is prefixed so okhttp can parse the form or query string and decode its
        // parameters.
        okhttp3.HttpUrl url = okhttp3.HttpUrl.get("http://h/?" + query);
        // TreeMap sorts the names, giving the order the sign is computed over.
        Map<String, String> params = new TreeMap<>();
        for (String name : url.queryParameterNames()) params.put(name, url.queryParameter(name));
        String sign = params.remove("sign");
        // Signed requests send the a b from params() as ab, so spaces are gone from the value by
        // the time it is signed.
        assertEquals("ab", params.get("x"));
        // TreeMap's toString, e.g. {a=1, x=ab}, is rebuilt as a=1&x=ab; its HMAC under key, as 40
        // hex digits, must equal the sign.
        assertEquals(hex(hmac(params.toString().replace(", ", "&").replace("{", "").replace("}", ""), "key"), "%040x"), sign);
    }

    static void assertXSign(RecordedRequest rec, String body) throws Exception {
        // x-sign covers the method, path, body, timestamp and nonce joined by newlines, so the
        // headers must match the exact body sent.
        String data = "POST\n/p\n" + body + "\n" + rec.getHeader("x-timestamp") + "\n" + rec.getHeader("x-nonce");
        assertEquals(hex(hmac(data, "key"), "%040x"), rec.getHeader("x-sign"));
    }

    /** Checks the log service's signature headers and returns the LogGroup sent. */
    static LogOuterClass.LogGroup logGroup(RecordedRequest rec) throws Exception {
        // The body can be read only once, so it is kept for the MD5, the size and the parse.
        byte[] body = rec.getBody().readByteArray();
        // Content-MD5 is the body's MD5 as 32 upper-case hex digits.
        assertEquals(hex(MessageDigest.getInstance("MD5").digest(body), "%032X"), rec.getHeader("Content-MD5"));
        // Text to sign: method, MD5, content type and date, then the security token, API version,
        // raw body size and signature method lines, then the resource /p.
        String text = "POST\n" + rec.getHeader("Content-MD5") + "\n" + rec.getHeader("Content-Type") + "\n" + rec.getHeader("Date")
                + "\nx-acs-security-token:tok\nx-log-apiversion:0.6.0\nx-log-bodyrawsize:" + body.length + "\nx-log-signaturemethod:hmac-sha1\n/p";
        // Authorization is LOG, the key id, a colon, and the Base64 HMAC-SHA1 of that text under
        // the secret.
        assertEquals("LOG id:" + Base64.getEncoder().encodeToString(hmac(text, "secret")), rec.getHeader("Authorization"));
        return LogOuterClass.LogGroup.parseFrom(body);
    }

    static Map<String, String> contents(LogOuterClass.Log log) {
        // If a key repeats, the map keeps its last value.
        Map<String, String> map = new HashMap<>();
        for (LogOuterClass.Content content : log.getContentsList()) map.put(content.getKey(), content.getValue());
        return map;
    }

    static Map<String, Object> params() {
        // x holds a space, so the assertions can see how each send method encodes or strips it.
        return new HashMap<>(Collections.singletonMap("x", "a b"));
    }

    @Test
    public void urlHttpClient() throws Exception {
        List<String> events = new ArrayList<>();
        // The client-wide header device=android and a same-named request header are both sent,
        // client first.
        URLHttpClient client = new URLHttpClient.Builder().addHeader("device", "android")
                .addInterceptor(chain -> {
                    events.add("intercept");
                    return chain.proceed(chain.request());
                })
                .eventListenerFactory(call -> new EventListener() {
                    public void callStart(Call call) { events.add("start"); }
                    public void responseHeadersEnd(Call call, Response response) { events.add("headers " + response.code); }
                    public void responseBodyEnd(Call call, long byteCount) { events.add("body " + byteCount); }
                    public void callEnd(Call call) { events.add("end"); }
                    public void callFailed(Call call, Throwable throwable) { events.add("failed"); }
                }).build();
        // Four bodies: ok for the GET, then f, j and b for the three POSTs.
        answer("ok", "f", "j", "b");
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("a", "x y");
        query.put("n", 1);
        // The query map keeps insertion order and is encoded as a=x+y&n=1, with the space as a
        // plus sign.
        Response response = client.execute(new Request.Builder().url(base() + "/g").addHeader("device", "t").get(query).build());
        RecordedRequest rec = server.takeRequest();
        assertEquals(200 + "ok", response.code + response.body);
        assertEquals("/g?a=x+y&n=1", rec.getPath());
        assertEquals(Arrays.asList("android", "t"), rec.getHeaders().values("device"));
        // The listener events bracket the interceptor: start, intercept, headers, a 2-byte body
        // for ok, then end.
        assertEquals(Arrays.asList("start", "intercept", "headers 200", "body 2", "end"), events);

        CallBack callBack = new CallBack() {
            public void onResponse(Response response) {
                // Records whether the callback ran on the main thread, prefixed to the body, e.g.
                // truef.
                got.add((Looper.myLooper() == Looper.getMainLooper()) + response.body);
            }

            public void onFailure(int code, String msg, Throwable throwable) {
                got.add(code + " " + (throwable != null));
            }
        };
        RequestBody[] bodies = {new FormBody.Builder().addParameter("q", "a b").build(),
                new JsonBody.Builder().addParameter("k", "v").build(),
                new RequestBody.Builder().contentType("application/x-protobuf").addParameter(new byte[]{1, 2}).build()};
        // Expected Content-Type and body for each request: form-encoded, JSON with a charset, and
        // the raw protobuf bytes 1 and 2.
        String[] sent = {"application/x-www-form-urlencoded q=a+b", "application/json; charset=utf-8 {\"k\":\"v\"}", "application/x-protobuf \1\2"};
        String[] answers = {"truef", "truej", "trueb"};
        // Each call is awaited before the next, so recorded requests and got entries line up.
        for (int i = 0; i < 3; i++) {
            client.enqueue(new Request.Builder().url(base() + "/p").post(bodies[i]).build(), callBack);
            assertEquals(answers[i], await(i + 1));
            rec = server.takeRequest();
            assertEquals(sent[i], rec.getHeader("Content-Type") + " " + rec.getBody().readUtf8());
        }

        events.clear();
        // A 500 reaches onFailure with its status and no throwable, and the listener's last event
        // is failed.
        server.enqueue(new MockResponse().setResponseCode(500));
        client.enqueue(new Request.Builder().url(base() + "/p").build(), callBack);
        assertEquals("500 false", await(4));
        assertEquals("failed", events.get(events.size() - 1));
        server.shutdown();
        // With the server down the connection itself fails, giving code 0 and a throwable.
        client.enqueue(new Request.Builder().url(base() + "/p").build(), callBack);
        assertEquals("0 true", await(5));
        // an interceptor's runtime failure still reaches the callback
        new URLHttpClient.Builder().addInterceptor(chain -> {
            throw new IllegalStateException();
        }).build().enqueue(new Request.Builder().url(base() + "/p").build(), callBack);
        assertEquals("0 true", await(6));
    }

    /**
     * AbsBaseRequest aimed at the mock server; success records the inner data code, and defeat
     * records the code and msg joined.
     */
    class UrlRequest extends AbsBaseRequest {
        final String path;

        UrlRequest(String path) {
            this.path = path;
            setCallBack(new AbsBaseRequest.CallBack<ResponseBean<ResponseBean<Object>>>() {
                public void onRequestSuccess(ResponseBean<ResponseBean<Object>> result) {
                    got.add(result.getData().getCode());
                }

                public void onRequestDefeat(ResponseBean bean) {
                    got.add(bean.getCode() + bean.getMsg());
                }
            });
        }

        public String setBaseUrl() { return base(); }

        public String setUrl() { return path; }
    }

    @Test
    public void absBaseRequest() throws Exception {
        UrlRequest request = new UrlRequest("/p");
        // Eight bodies for eight answered calls; the empty-path request below takes none, and the
        // last body, x, is not JSON.
        answer(OK, OUT, OK, OK, OK, OK, OK, "x");
        request.sendGetRequest(params());
        assertEquals(7, await(1));
        // The GET carries the common params and the sign in its query.
        assertSigned(server.takeRequest().getRequestUrl().encodedQuery());

        request.sendPostRequest(params());
        assertEquals("50001out", await(2));
        // The 50001 answer also logged out once.
        assertEquals(1, Login.logouts);
        // The POST puts the signed params in the form body instead.
        assertSigned(server.takeRequest().getBody().readUtf8());

        // This makes no server call: the queued bodies line up only if it doesn't, and the next
        // request taken is the /p one.
        new UrlRequest("").sendGetTwoRequest(params());
        request.sendGetTwoRequest(params());
        assertEquals(7, await(3));
        RecordedRequest rec = server.takeRequest();
        // GetTwo signs with a 40-hex x-sign header instead of a sign param, and sends the device
        // info as a device query param.
        assertEquals(40, rec.getHeader("x-sign").length());
        assertNull(rec.getRequestUrl().queryParameter("sign"));
        assertEquals(DeviceInfoConstant.getDeviceInfo().toString(), rec.getRequestUrl().queryParameter("device"));

        request.sendPostJsonRequest(params());
        rec = server.takeRequest();
        assertXSign(rec, rec.getBody().readUtf8());

        request.sendGetThreeRequest(params());
        rec = server.takeRequest();
        // GetThree sends only the caller's params, encoded, with no signature.
        assertEquals("/p?x=a+b", rec.getPath());
        assertNull(rec.getHeader("x-sign"));

        request.sendAliYunPostRequest(params());
        // The log-service POST wraps params and device info as contents of one Log.
        Map<String, String> log = contents(logGroup(server.takeRequest()).getLogs(0));
        assertEquals("a b", log.get("x"));
        assertEquals('{', log.get("device").charAt(0));
        // A list of JSON strings becomes one Log per string; the second Log's e is 2.
        request.sendAliYunPostRequest(Arrays.asList("{\"e\":1}", "{\"e\":2}"));
        assertEquals("2", contents(logGroup(server.takeRequest()).getLogs(1)).get("e"));

        // Waits until all seven answered calls have called back, so the next result is the 8th.
        await(7);
        request.sendGetThreeRequest(params());
        // Body x is not JSON, so the defeat comes with code -2.
        assertEquals("-2数据异常", await(8));
        server.shutdown();
        request.sendGetThreeRequest(params());
        // With no server there is no response at all, giving -1.
        assertEquals("-1请求失败", await(9));
    }

    /**
     * BaseHttpRequest version of the same callbacks, except that a null data is recorded as empty.
     */
    class OkRequest extends BaseHttpRequest<ResponseBean<ResponseBean<Object>>> {
        OkRequest() {
            setCallback(new Callback<ResponseBean<ResponseBean<Object>>>() {
                public void onRequestSuccess(ResponseBean<ResponseBean<Object>> result) {
                    got.add(result.getData() == null ? "empty" : result.getData().getCode());
                }

                public void onRequestDefeat(ResponseBean bean) {
                    got.add(bean.getCode() + bean.getMsg());
                }
            });
        }

        /**
         * Tells the base class what type to parse the body into.
         */
        protected TypeReference setTypeReference() {
            return new TypeReference<ResponseBean<ResponseBean<Object>>>() {
            };
        }

        public String setBaseUrl() { return base(); }

        public String setUrl() { return "/p"; }
    }

    @Test
    public void baseHttpRequest() throws Exception {
        OkRequest request = new OkRequest();
        // Bodies for the first five calls; the 502 is queued later, just before its own call.
        answer(OK, OUT, OK, "not json", "x");
        request.sendGetRequest(params());
        assertEquals(7, await(1));
        assertSigned(server.takeRequest().getRequestUrl().encodedQuery());

        // A JSON list body: x-sign is computed over the array text ["a"].
        request.sendPostJsonRequest(Collections.singletonList("a"));
        assertEquals("50001out", await(2));
        assertEquals(1, Login.logouts);
        assertXSign(server.takeRequest(), "[\"a\"]");

        request.sendAliYunPostRequest(params());
        assertEquals(7, await(3));
        assertEquals("a b", contents(logGroup(server.takeRequest()).getLogs(0)).get("x"));

        // With parsing off, the non-JSON body still succeeds, with null data, which is recorded as
        // empty.
        request.setIsParse(false);
        request.sendPostRequest(params());
        assertEquals("empty", await(4));
        assertSigned(server.takeRequest().getBody().readUtf8());
        request.setIsParse(true);
        request.sendGetTwoRequest(params());
        // With parsing back on, body x fails to parse and gives -2.
        assertEquals("-2数据异常", await(5));
        assertEquals(40, server.takeRequest().getHeader("x-sign").length());
        // A 502 status also ends as -2, unlike the connection failure after shutdown, which gives
        // -1.
        server.enqueue(new MockResponse().setResponseCode(502));
        request.sendGetRequest(params());
        assertEquals("-2数据异常", await(6));
        server.takeRequest();
        server.shutdown();
        request.sendGetRequest(params());
        assertEquals("-1请求失败", await(7));
    }
}
