/*
 * Checks UserSession's login state by writing its preferences directly, without going through the
 * app. Each check in loggedInWith stores a three-part token, clears the static singleton through
 * reflection so that the next getInstance reads the token afresh, and then asks isLoggedIn. The
 * second test also seeds IM fields. It then logs out, saves a login for another user, and reads
 * the preferences back to confirm the IM fields are gone.
 */
package com.obbetix.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.obbetix.common.bean.MUser;
import com.obbetix.common.bean.MUserLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The saved token counts only until its exp (seconds); a payload without exp never counts. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    /**
     * Standard Base64 on one line. The four-argument form below lets a case use the URL-safe,
     * unpadded encoding instead.
     */
    private boolean loggedInWith(String payload) throws Exception {
        return loggedInWith(payload, Base64.NO_WRAP);
    }

    private boolean loggedInWith(String payload, int flags) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The outer parts stay fixed, so only the encoded payload varies from case to case.
        String token = "h." + Base64.encodeToString(payload.getBytes("UTF-8"), flags) + ".s";
        // commit writes synchronously, so the token is stored before the session below is built
        // and reads it.
        app.getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE).edit()
                .putString("KEY_ACCESS_TOKEN", token).commit();
        // Without this reset, getInstance would return the session built in an earlier case, which
        // still holds that case's token.
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the session reads the token when it is created
        return UserSession.getInstance(app).isLoggedIn();
    }

    @Test
    public void tokenCountsUntilItsExpiry() throws Exception {
        // exp is in seconds, so the clock is divided by 1000. now + 3600 lies an hour ahead, and
        // now - 1 is one second past.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(loggedInWith("{\"id\":\"1\",\"exp\":" + (now + 3600) + "}"));
        assertFalse(loggedInWith("{\"id\":\"1\",\"exp\":" + (now - 1) + "}"));
        // Without exp the token never counts, even though it decodes fine.
        assertFalse(loggedInWith("{\"id\":\"1\"}"));
        // a JWT's payload is URL-safe Base64 without padding: "~~~" gives "fn5-"
        assertTrue(loggedInWith("{\"id\":\"1\",\"n\":\"~~~\",\"exp\":" + (now + 3600) + "}",
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /** After a logout, the next user's login keeps none of the last user's IM fields. */
    @Test
    public void logoutLeavesNothingForTheNextLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The IM fields are written before the first login so that the logout has something to
        // clear.
        app.getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE).edit()
                .putString("KEY_USER_IM_ID", "im-1").putString("KEY_USER_IM_SIG", "sig-1").commit();
        assertTrue(loggedInWith("{\"id\":\"1\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}"));
        UserSession session = UserSession.getInstance(app);
        session.logout();
        MUser user = new MUser();
        user.setId("2");
        MUserLogin login = new MUserLogin();
        login.setUser(user);
        login.setAccessToken("h.e30.s");
        // The new login has a different user id, so any IM value still found after it could only
        // be left over from user 1.
        session.saveLogin(login);
        SharedPreferences prefs = app.getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE);
        assertNull(prefs.getString("KEY_USER_IM_ID", null));
        assertNull(prefs.getString("KEY_USER_IM_SIG", null));
    }
}
