package com.obbetix.infot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obbetix.common.UserSession;
import com.obbetix.infot.AppFlow;
import com.obbetix.infot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppFlow {
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void open() {
        // Logging out first means isLoggedIn() in the checks can only become true through the
        // login under test.
        UserSession.getInstance(app()).logout();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    private void assertBackToSplash() throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the next line can take it off the
        // queue and check its class.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserSession.getInstance(app()).isLoggedIn());
    }

    /** The QR on screen carries the scan token; once a phone confirms it, the poll logs in. */
    @Test
    public void qrLogin() throws Exception {
        ImageView qr = login.findViewById(R.id.img_qr_code);
        await(() -> qr.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The pixels go through HybridBinarizer to become black and white. PURE_BARCODE tells
        // ZXing the image holds only the code, with no rotation or background, which suits a
        // bitmap generated in the app.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The token is the last path segment of the decoded URL; for example, in .../qr/xyz the
        // text after the final '/' is xyz.
        String token = url.substring(url.lastIndexOf('/') + 1);

        http("/qrlogin_auth/" + token + "?phone=13800138000&password=123456");
        idle(3000); // the next scanResult poll
        assertBackToSplash();
    }

    /** A screen closed while a scan check is under way logs nobody in when the phone confirms later. */
    @Test
    public void closedScreenPollsNoMore() throws Exception {
        // qrToken is private, so it is read by reflection. Waiting for it to be set ensures the QR
        // request has been answered before the screen is closed.
        await(() -> ReflectionHelpers.getField(login, "qrToken") != null);
        idle(3000); // a scanResult check goes out
        controller.pause().stop().destroy();
        http("/qrlogin_auth/" + ReflectionHelpers.getField(login, "qrToken") + "?phone=13800138000&password=123456");
        // 4.5 s covers the 3 s poll interval with margin, so a poll still running after destroy
        // would have started Splash by then.
        long end = System.currentTimeMillis() + 4500; // past the next poll's 3 s
        await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(UserSession.getInstance(app()).isLoggedIn());
    }

    /** Bad phone, short password and a wrong password each show their message; the right one logs in. */
    @Test
    public void phoneLogin() throws Exception {
        EditText phone = login.findViewById(R.id.edt_user_phone_no);
        EditText password = login.findViewById(R.id.edt_user_password);
        // Each row holds a phone number, a password and the toast expected for them. The first row
        // has a ten-digit phone number and the second a five-character password. The third row is
        // well formed, but its password is one the server refuses.
        String[][] cases = {
                {"1380013800", "123456", "请正确输入手机号"},
                {"13800138000", "12345", "请输入至少6位密码"},
                {"13800138000", "1234567", "密码错误"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            password.setText(c[1]);
            idle(600); // past the fast-click guard
            login.findViewById(R.id.tv_login).performClick();
            await(() -> c[2].equals(toast()));
        }
        // The phone number from the third case is kept, and only the password changes to the
        // accepted one.
        password.setText("123456");
        idle(600);
        login.findViewById(R.id.tv_login).performClick();
        assertBackToSplash();
    }
}
