package com.obbetix.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The saved token counts only until its exp (seconds); a payload without exp never counts. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private boolean loggedInWith(String payload) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String token = "h." + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP) + ".s";
        app.getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE).edit()
                .putString("KEY_ACCESS_TOKEN", token).commit();
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the session reads the token when it is created
        return UserSession.getInstance(app).isLoggedIn();
    }

    @Test
    public void tokenCountsUntilItsExpiry() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(loggedInWith("{\"id\":\"1\",\"exp\":" + (now + 3600) + "}"));
        assertFalse(loggedInWith("{\"id\":\"1\",\"exp\":" + (now - 1) + "}"));
        assertFalse(loggedInWith("{\"id\":\"1\"}"));
    }
}
