/*
 * Covers the three ways SplashActivity moves on or ends. An unactivated device that a phone
 * activates goes to Login. A refused storage permission shows a toast and finishes the screen. An
 * active device whose saved token has expired goes to Login. Each test changes the device UUID or
 * the session for its own case. The first test restores the UUID in finally, so later tests keep
 * the device the server knows.
 */
package com.obbetix.infot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.obbetix.common.DeviceId;
import com.obbetix.common.UserSession;
import com.obbetix.infot.AppFlow;
import com.obbetix.infot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppFlow {

    /** An unknown device shows its activation QR and polls; once a phone activates it, it goes to Login. */
    @Test
    public void activationRoutesToLogin() throws Exception {
        String kept = uuid();
        DeviceId.getInstance(app()).setUuid(UUID.randomUUID().toString()); // a device the stand-in has not seen
        try {
            grantStorage();
            UserSession.getInstance(app()).logout();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            View active = splash.findViewById(R.id.ll_active);
            // Waiting on visibility allows the device check to finish in the background before the
            // QR is inspected.
            await(() -> active.getVisibility() == View.VISIBLE);
            assertNotNull(((ImageView) splash.findViewById(R.id.iv_QR)).getDrawable());

            // Activating this UUID with shop=1 on the server is what the next poll picks up.
            http("/active/" + uuid() + "?shop=1");
            idle(5000); // the next activation poll
            await(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // Starting Login must also finish the splash screen.
            assertTrue(splash.isFinishing());
        } finally {
            DeviceId.getInstance(app()).setUuid(kept);
        }
    }

    /** Refused storage permission: a message, and the screen closes. */
    @Test
    public void deniedPermissionExits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The result is handed straight to the callback, so no system dialog is involved.
        splash.onRequestPermissionsResult(1001, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无读写权限，不能正常工作，请重启app！", toast());
        assertTrue(splash.isFinishing());
    }

    /** A saved token past its expiry counts as logged out when the app starts: an active device goes to Login. */
    @Test
    public void expiredTokenAtStartRoutesToLogin() throws Exception {
        grantStorage();
        bindShop("1");
        // exp is in seconds and set one minute in the past; for example, at 1,000,000 s the
        // payload carries 999,940.
        String payload = "{\"id\":\"1\",\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}";
        // Only the middle of the three dot-separated parts holds a payload. It is Base64 without
        // line breaks, the same layout as a JWT payload. The preference file and key are the ones
        // the session is read from.
        app().getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE).edit().putString("KEY_ACCESS_TOKEN",
                "h." + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP) + ".s").commit();
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null); // read afresh, as at a start
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
