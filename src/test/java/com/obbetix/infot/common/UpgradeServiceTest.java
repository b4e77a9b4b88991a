package com.obbetix.infot.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obbetix.common.DeviceId;
import com.obbetix.common.util.FileUtils2;
import com.obbetix.infot.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
        try {
            Robolectric.buildService(UpgradeService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
            String served = http("/pkg/android/player/history/player_1_0_1-2.apk");
            File apk = new File(FileUtils2.getDirectory(app(), "apk"), "1_0_1-2.apk");
            await(() -> apk.exists() && served.equals(new String(Files.readAllBytes(apk.toPath()), "UTF-8")));
        } finally {
            DeviceId.getInstance(app()).setUuid(kept);
            for (int i = 0; i < 2; i++) {
                if (proxy[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], proxy[i]);
            }
        }
    }
}
