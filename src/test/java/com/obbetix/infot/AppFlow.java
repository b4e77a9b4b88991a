/*
 * Shared helpers for screen tests that run the app against a local HTTP server on 127.0.0.1. Tests
 * reach the server with plain GETs, log in through MzApi, and store the result in UserSession and
 * ApiClient. They also record which sources the shadow media player is asked to play. App
 * callbacks are posted to the main looper, so await sleeps in real time and advances the looper by
 * the same elapsed amount until a condition holds.
 */
package com.obbetix.infot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obbetix.common.DeviceId;
import com.obbetix.common.MzApi;
import com.obbetix.common.UserSession;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MUserLogin;
import com.obbetix.common.util.ApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Shared steps of the screen tests: the backend stand-in (stubs/server.py on 127.0.0.1:80) is
 * driven over HTTP as a phone would, and the main looper is idled at real time while the app's
 * network threads answer.
 */
public abstract class AppFlow {
    /** Every URL the player stand-in was asked to play, in order. */
    protected final List<DataSource> played = new ArrayList<>();

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Call this before the screen starts playing, because only sources opened after the provider
     * is set are recorded in played.
     */
    protected void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Streams "play" for 20 s once prepared; the URLs asked for are recorded.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            // A duration of 20 000 ms and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(20000, 0);
        });
    }

    protected boolean lastPlayed(String url) {
        // False when nothing has played. The URL is wrapped with toDataSource so it compares equal
        // to the recorded source.
        return !played.isEmpty() && played.get(played.size() - 1).equals(DataSource.toDataSource(url));
    }

    protected String uuid() {
        return DeviceId.getInstance(app()).getUuid();
    }

    protected static String http(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1" + path).openStream()) {
            // The \A delimiter makes next() return the whole response body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Activates this device at the stand-in and binds it to a shop, as the activation page does. */
    protected void bindShop(String shopId) throws Exception {
        // The response is ignored, because the call is made only for its effect on the server.
        http("/active/" + uuid() + "?shop=" + shopId);
    }

    /** Logs the shop owner in and keeps the session, as LoginActivity does on success. */
    protected void login() throws Exception {
        // ApiClient outlives each test's application: a fresh one starts with an empty response cache.
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        ApiClient.init(app());
        // A one-element array lets the anonymous callback hand its result back to this method.
        final MUserLogin[] result = new MUserLogin[1];
        MzApi.login("13800138000", "123456", new MyCallback<MUserLogin>() {
            @Override
            public void onSuccess(MUserLogin data) {
                result[0] = data;
            }

            @Override
            public void onFailure(int code, String msg) {
                fail(msg);
            }
        });
        // The looper has to be idled for the callback to run, so a plain wait would never see
        // result[0] set.
        await(() -> result[0] != null);
        // The session keeps the login for the app's screens, and the client sends the token on the
        // calls that follow.
        UserSession.getInstance(app()).saveLogin(result[0]);
        ApiClient.getInstance().setAuthToken(result[0].getAccessToken());
    }

    /** Idles the main looper at real time until the condition holds (20 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // last records how far looper time has been advanced, so that looper time keeps pace with
        // wall time.
        long last = System.currentTimeMillis(), end = last + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 20 s");
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // For example, if 23 ms of wall time passed since the last check, the looper is
            // advanced by 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    protected static void idle(long ms) {
        // Advances looper time only. No real time passes, so background threads get no extra
        // chance to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Text of the app's latest custom toast, or null. */
    protected static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        View view = ShadowToast.getLatestToast().getView();
        // The text comes from the custom layout's tv_title view rather than from the toast's own
        // text.
        return ((TextView) view.findViewById(R.id.tv_title)).getText().toString();
    }
}
