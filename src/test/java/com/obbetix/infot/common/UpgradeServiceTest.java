/*
 * Runs UpgradeService twice for the device id upgrade-box. The first run has HTTP proxied to a
 * local server that answers 404 to every path. The second run points the proxy back at port 80.
 * The proxy system properties send the service's download through 127.0.0.1. A failed download
 * must leave no APK, and a successful one must save the content the server serves. The device id
 * and proxy settings are restored in finally.
 */
package com.obbetix.infot.common;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obbetix.common.DeviceId;
import com.obbetix.common.util.FileUtils;
import com.obbetix.infot.AppFlow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * On a rooted box (`su` answers here) the service MyApp starts asks devVersion and downloads that
 * APK into the apk folder. The stand-in's "upgrade-box" has version 1.0.1-2 with an MD5 that its
 * APK does not have, so nothing is installed; under Robolectric the signature check fails anyway.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest extends AppFlow {

    @Test
    public void downloadsTheAssignedVersion() throws Exception {
        String kept = uuid();
        String[] keys = {"http.proxyHost", "http.proxyPort"}, proxy = new String[2];
        DeviceId.getInstance(app()).setUuid("upgrade-box");
        // the vendor's download host is the stand-in
        for (int i = 0; i < 2; i++) proxy[i] = System.setProperty(keys[i], new String[]{"127.0.0.1", "80"}[i]);
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        boolean[] asked = {false};
        missing.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Connection", "close");
            // The length 9 matches the body "not found" exactly. Connection: close keeps the
            // client from reusing the socket.
            exchange.sendResponseHeaders(404, 9);
            exchange.getResponseBody().write("not found".getBytes("UTF-8"));
            exchange.close();
            // asked is a one-element array so the lambda can set it, and it is set only after the
            // response has been sent.
            asked[0] = true;
        });
        missing.start();
        try {
            // first the download host has no such file: its error page is not saved as the APK
            Intent start = shadowOf(app()).getNextStartedService();
            System.setProperty(keys[1], String.valueOf(missing.getAddress().getPort()));
            Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
            await(() -> asked[0]);
            // One second lets any file write that follows the response complete before the check.
            Thread.sleep(1000);
            // The file name is the version with dots replaced by underscores: 1.0.1-2 becomes
            // 1_0_1-2.apk.
            File apk = new File(FileUtils.getDirectory(app(), "apk"), "1_0_1-2.apk");
            assertFalse(apk.exists());

            System.setProperty(keys[1], "80");
            Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
            // The served body is fetched here only to be compared with the saved file.
            String served = http("/pkg/android/player/history/player_1_0_1-2.apk");
            await(() -> apk.exists() && served.equals(new String(Files.readAllBytes(apk.toPath()), "UTF-8")));
        } finally {
            missing.stop(0);
            DeviceId.getInstance(app()).setUuid(kept);
            for (int i = 0; i < 2; i++) {
                if (proxy[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], proxy[i]);
            }
        }
    }
}
