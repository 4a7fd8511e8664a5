package in.nic.sbmurban.pmaavaasyojanaapp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** The splash screen's permission chain; run alone, it starts the app from its launcher activity. */
public class SplashJobTest extends AppTest {

    SplashScreen launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (SplashScreen) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Grants each permission that the splash asks for, checked to come in this order, then sees LoginPage open. */
    void grantInTurn(SplashScreen splash, String... permissions) throws Exception {
        for (String permission : permissions) {
            PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, request.requestedPermissions);
            shadowOf(app).grantPermissions(permission);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the system's permission requests
        }
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
        }
        started(LoginPage.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void asksEachPermissionInTurnThenOpensLogin() throws Exception {
        grantInTurn(launch(), READ_EXTERNAL_STORAGE, CAMERA, ACCESS_FINE_LOCATION);
    }

    @Test
    public void asksOnlyTheMissingPermissionsThenOpensLogin() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        grantInTurn(launch(), CAMERA);
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        grantInTurn(launch(), READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
    }

    @Test
    public void aDenialShowsItsToast() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        SplashScreen splash = launch();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals("Oops you just denied the camera permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineToastDependsOnAStoredLogin() throws Exception {
        setNetwork(NetworkUtils.TYPE_NOT_CONNECTED);
        launch();
        assertEquals("Internet Connection is necessary at login Time", ShadowToast.getTextOfLatestToast());
        storeSession();
        launch();
        assertEquals("No Internet Connection \n Offline mode", ShadowToast.getTextOfLatestToast());
    }
}
