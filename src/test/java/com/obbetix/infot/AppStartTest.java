/*
 * Checks start-up end to end under Robolectric. The MyApp instance must already have created the
 * ApiClient singleton and started UpgradeService. After that, the activity that the manifest
 * registers for the launcher intent must put a 300-pixel-wide bitmap into its QR view. The
 * launcher activity is found through the package manager rather than named in the test, so the
 * test follows whatever the manifest declares.
 */
package com.obbetix.infot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obbetix.common.util.ApiClient;
import com.obbetix.infot.common.UpgradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start and the launcher: MyApp starts its parts, and the launcher activity shows the activation QR. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsActivationQrAfterAppStart() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertNotNull(ApiClient.getInstance());
        // Only the first recorded service intent is checked, so UpgradeService has to be the first
        // service MyApp starts.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        // Storage permission is granted before the activity is built, so setup() does not take the
        // permission path that SplashActivityTest.deniedPermissionExits covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(activityClass(info), launcher).setup().get();

        ImageView qr = splash.findViewById(R.id.iv_QR);
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ResolveInfo info) {
        try {
            return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
