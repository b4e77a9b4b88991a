/*
 * Robolectric tests that drive MzApi and ApiClient over real HTTP and check what reaches
 * MyCallback subclasses. Recorder turns callback calls into an ordered event list, which lets the
 * cache tests see that onCache arrives before the network's result. setUp replaces the static
 * ApiClient before each test. Two tests make the network fail on purpose, one by stopping their
 * own HttpServer and one by routing traffic through a proxy that does not answer. tearDown and
 * finally blocks put the server, base URL and properties back.
 */
package com.obbetix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.network.NetworkEventReporterImpl;
import com.facebook.stetho.inspector.protocol.module.Network;
import com.facebook.stetho.json.ObjectMapper;
import com.facebook.stetho.websocket.SimpleSession;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MDevice;
import com.obbetix.common.bean.MScanInfoResult;
import com.obbetix.common.bean.MUserLogin;
import com.obbetix.common.bean.MZDataWrapper;
import com.obbetix.common.bean.MZPlayBack;
import com.obbetix.common.util.ApiClient;
import com.obbetix.common.util.ApiConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** MzApi through ApiClient against the backend stand-in (stubs/server.py on port 80). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Records what reaches a callback on the main thread. */
    static class Recorder<T> extends MyCallback<T> {
        /**
         * onSuccess adds one event, onCache two (the "cache" marker, then the value) and onFailure
         * two (the code, then the message); await counts these.
         */
        final List<Object> events = new ArrayList<>();
        /**
         * Returned by isCache; the cache tests set it to true before the call and only then expect
         * onCache events.
         */
        boolean cache;

        @Override
        public boolean isCache() {
            return cache;
        }

        @Override
        public void onSuccess(T t) {
            events.add(t);
        }

        @Override
        public void onCache(T t) {
            events.add("cache");
            events.add(t);
        }

        @Override
        public void onFailure(int code, String msg) {
            events.add(code);
            events.add(msg);
        }

        /** Idles the main looper at real time while OkHttp's threads answer. */
        Recorder<T> await(int count) throws InterruptedException {
            // Fails after 10 s of wall time. Each pass advances the paused main looper by the real
            // time that has passed, so callbacks posted to it, delayed ones included, get to run.
            long last = System.currentTimeMillis(), end = last + 10000;
            while (events.size() < count) {
                if (System.currentTimeMillis() > end) {
                    fail("no answer: " + events);
                }
                Thread.sleep(20);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
            }
            return this;
        }
    }

    private HttpServer server;

    @Before
    public void setUp() {
        // ApiClient outlives each test's application: a fresh one starts with empty caches.
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        ApiClient.init(RuntimeEnvironment.getApplication());
        // A test may change MzApi.baseUrl, so both setUp and tearDown put the configured GraphQL
        // URL back.
        MzApi.baseUrl = ApiConfig.graphqlUrl;
    }

    @After
    public void tearDown() {
        MzApi.baseUrl = ApiConfig.graphqlUrl;
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginUnwrapsTheAnswerOrReportsTheServerError() throws Exception {
        Recorder<MUserLogin> ok = new Recorder<MUserLogin>() {};
        MzApi.login("13800138000", "123456", ok);
        // await(1) is enough because onSuccess adds exactly one event, the parsed login.
        MUserLogin login = (MUserLogin) ok.await(1).events.get(0);
        // The access token must split into exactly three parts at its dots.
        assertTrue(login.getAccessToken().split("\\.").length == 3);
        assertEquals("13800138000", login.getUser().getPhone());
        assertEquals(2, login.getUser().getShopStaffs().size());

        // {"errors":[{"code":..,"message":..}]} reaches onFailure with the first error
        Recorder<MUserLogin> bad = new Recorder<MUserLogin>() {};
        MzApi.login("13800138000", "wrong!", bad);
        // A failure adds two events, so await(2) waits for both the code and the message.
        assertEquals(40012, bad.await(2).events.get(0));
        assertEquals("密码错误", bad.events.get(1));
    }

    @Test
    public void scanResultStaysEmptyUntilThePhoneConfirms() throws Exception {
        Recorder<MScanInfoResult> info = new Recorder<MScanInfoResult>() {};
        MzApi.getScanInfo(info);
        // The result of the scan info is the token that the later getScanResult calls poll with.
        String token = ((MScanInfoResult) info.await(1).events.get(0)).getResult();

        Recorder<MUserLogin> waiting = new Recorder<MUserLogin>() {};
        MzApi.getScanResult(token, waiting);
        // Before the phone confirms, the poll still reaches onSuccess, but the login has no access
        // token.
        assertNull(((MUserLogin) waiting.await(1).events.get(0)).getAccessToken());

        // Plays the phone's part: a direct HTTP request that authorises the token with the same
        // credentials as the login test.
        HttpURLConnection phone = (HttpURLConnection) new URL("http://" + ApiConfig.HOST
                + "/qrlogin_auth/" + token + "?phone=13800138000&password=123456").openConnection();
        assertEquals(200, phone.getResponseCode());

        Recorder<MUserLogin> confirmed = new Recorder<MUserLogin>() {};
        MzApi.getScanResult(token, confirmed);
        MUserLogin login = (MUserLogin) confirmed.await(1).events.get(0);
        assertNotNull(login.getAccessToken());
        assertEquals("1", login.getUser().getId());
    }

    @Test
    public void postCacheAnswersOnCacheWhileTheNetworkIsDown() throws Exception {
        // Port 0 picks a free port; the handler answers every path with the same deviceInfo JSON.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"data\":{\"deviceInfo\":{\"shop\":{\"id\":\"7\",\"room\":\"9\"}}}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/graphiql";
        Map<String, String> params = new HashMap<>();
        params.put("query", "query{deviceInfo(guid:\"cache-test\"){shop{id room}}}");

        Recorder<MDevice> first = new Recorder<MDevice>() {};
        first.cache = true;
        // Both calls pass the same tag, URL and params, so the second call's POST finds the entry
        // that the first call's answer stored.
        ApiClient.getInstance().post("deviceInfo", url, params, first);
        assertEquals("9", ((MDevice) first.await(1).events.get(0)).getShop().getRoom());
        assertEquals(1, first.events.size()); // nothing cached before the first answer

        // With the server stopped, the second call gets no answer from the network, so only the
        // cache can answer it.
        server.stop(0);
        server = null;
        Recorder<MDevice> second = new Recorder<MDevice>() {};
        second.cache = true;
        ApiClient.getInstance().post("deviceInfo", url, params, second);
        // Waits for four events: the onCache marker and value, then the onFailure code and
        // message.
        second.await(4);
        assertEquals("cache", second.events.get(0));
        assertEquals("7", ((MDevice) second.events.get(1)).getShop().getId());
        assertEquals(-1, second.events.get(2)); // then the failed network call
    }

    /** The box restarts with the network down: the GET answer that OkHttp's cache kept reaches onCache. */
    @Test
    public void getCacheAnswersOnCacheAfterARestartOffline() throws Exception {
        Recorder<MZDataWrapper<MZPlayBack>> first = new Recorder<MZDataWrapper<MZPlayBack>>() {};
        first.cache = true;
        // This call goes through MzApi's GET path, whose answers OkHttp's own Cache keeps, unlike
        // the POST test above.
        MzApi.getRoomVideos("videos", "1", "stream_pc", first);
        assertEquals(2, ((MZDataWrapper<?>) first.await(1).events.get(0)).getData().size());
        assertEquals(1, first.events.size()); // nothing cached before the first answer

        // the restart: 127.0.0.1 goes through a proxy that nothing answers, a new ApiClient opens the same cache
        String[] keys = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}, kept = new String[3];
        // System.setProperty returns the previous value, which is kept for restoring; an empty
        // nonProxyHosts removes Java's default exemption for local hosts, so local requests also
        // go to the proxy.
        for (int i = 0; i < 3; i++) kept[i] = System.setProperty(keys[i], new String[]{"127.0.0.1", "9", ""}[i]);
        try {
            // Dropping and re-creating the static ApiClient leaves the second call with the disk
            // cache alone and none of the first client's in-memory state.
            setUp();
            Recorder<MZDataWrapper<MZPlayBack>> second = new Recorder<MZDataWrapper<MZPlayBack>>() {};
            second.cache = true;
            MzApi.getRoomVideos("videos", "1", "stream_pc", second);
            second.await(4);
            assertEquals("cache", second.events.get(0));
            MZPlayBack cached = (MZPlayBack) ((MZDataWrapper<?>) second.events.get(1)).getData().get(0);
            assertEquals("http://127.0.0.1/media/playback1.mp4", cached.getUrl());
            assertEquals(-1, second.events.get(2)); // then the failed network call
        } finally {
            for (int i = 0; i < 3; i++) {
                // A property that had no value before is cleared, not set, because
                // System.setProperty rejects a null value.
                if (kept[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], kept[i]);
            }
        }
    }

    /** A full URL (a third-party API) keeps its query parameters, and its cached answer is found. */
    @Test
    public void fullUrlGetSendsItsParametersAndIsCached() throws Exception {
        // A full URL does not use MzApi's base URL; the single item returned shows that the limit
        // parameter reached the server.
        String url = "http://" + ApiConfig.HOST + "/api/rooms/1/videos2";
        Map<String, String> params = new HashMap<>();
        params.put("limit", "1");
        Recorder<MZDataWrapper<MZPlayBack>> first = new Recorder<MZDataWrapper<MZPlayBack>>() {};
        first.cache = true;
        ApiClient.getInstance().get("videos", url, params, first);
        assertEquals(1, ((MZDataWrapper<?>) first.await(1).events.get(0)).getData().size());

        Recorder<MZDataWrapper<MZPlayBack>> second = new Recorder<MZDataWrapper<MZPlayBack>>() {};
        second.cache = true;
        ApiClient.getInstance().get("videos", url, params, second);
        // await(2) waits only for onCache's two events; the marker coming first shows that the
        // same URL and parameters found the stored GET answer.
        assertEquals("cache", second.await(2).events.get(0));
    }

    /** An inspector that enables the Network domain, as DevTools does on Stetho, sees each call. */
    @Test
    public void interceptorReportsCallsToTheInspector() throws Exception {
        // No inspector is attached beforehand, so any events seen later come from the Network
        // domain enabled here.
        assertFalse(NetworkEventReporterImpl.get().isEnabled()); // no inspector connects under Robolectric
        List<String> sent = new CopyOnWriteArrayList<>();
        // The session stores every text frame the peer sends, which are the JSON-RPC event
        // messages the assertions search.
        JsonRpcPeer peer = new JsonRpcPeer(new ObjectMapper(), new SimpleSession() {
            public void sendText(String text) { sent.add(text); }
            public void sendBinary(byte[] data) { }
            public void close(int code, String reason) { }
            public boolean isOpen() { return true; }
        });
        Network network = new Network(RuntimeEnvironment.getApplication());
        // Enabling the Network domain on this peer makes the reporter send events for the calls
        // below; the finally block disables it again, so other tests run without it.
        network.enable(peer, null);
        try {
            Recorder<MScanInfoResult> info = new Recorder<MScanInfoResult>() {};
            MzApi.getScanInfo(info);
            assertEquals(32, ((MScanInfoResult) info.await(1).events.get(0)).getResult().length());
            String log = String.join("\n", sent);
            // (?s) lets the dot match newlines, because the collected messages are joined with
            // newlines.
            assertTrue(log, log.matches("(?s).*Network.requestWillBeSent.*graphiql.*scanInfo.*"));
            assertTrue(log, log.matches("(?s).*Network.responseReceived.*\"status\":200.*"));
            assertTrue(log, log.contains("Network.loadingFinished"));
        } finally {
            network.disable(peer, null);
        }
    }
}
