/*
 * Walks the capture path end to end: dashboard, AHP project list, spinner, camera result, save,
 * the stored row and the return to the dashboard. The permission and the last known GPS fix are
 * set before the camera result, because ProjectInfo reads the location only when that result
 * arrives.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Capture a project's photo with its GPS position and time. */
public class CaptureJobTest extends AppTest {

    @Test
    public void capturesTheSecondAhpProject() throws Exception {
        dashBoard("Login1").ahpLayout.performClick();
        ProjectInfo info = started(ProjectInfo.class);
        // Position 1 is the second AHP name fetched at login, so the details must show ANX-0952.
        info.projectSpinner.setSelection(1);
        idle();
        assertTrue(info.projectDetailsTxt.getText().toString().startsWith("Annexure ID: ANX-0952\nProject Name: Sultanpur Road AHP Housing"));

        info.saveBtn.performClick();
        // Saving without a photo only shows a toast and writes nothing, so no capture is pending
        // yet.
        assertEquals("Please capture the project's photo", ShadowToast.getTextOfLatestToast());
        assertNull(DBManager.helper.getAllProjectsData());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.8467);
        fix.setLongitude(80.9462);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        info.captureBtn.performClick();
        IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Delivered as a camera would deliver it, with a 4x4 bitmap in the "data" extra.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        info.saveBtn.performClick();

        JSONObject row = new JSONObject(DBManager.helper.getSPDetails("ANX-0952"));
        // The row's columns are read by index: 4 must hold the vertical and 9 and 10 the
        // coordinates. Column 11 must match ProjectInfo's time format, and column 12 must be
        // non-empty.
        assertEquals("AHP 26.8467 80.9462", row.getString("4") + " " + row.getString("9") + " " + row.getString("10"));
        assertTrue(row.getString("11").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d") && row.getString("12").length() > 0);
        // Saving ended through onBackPressed, so the next started activity is a DashBoard marked
        // as coming from ProjectInfo.
        DashBoard dashBoard = started(DashBoard.class);
        assertEquals("ProjectInfo", dashBoard.getIntent().getStringExtra("is_From"));
        dashBoard.ddLayout.performClick();
        assertEquals(1, started(DisplayData.class).dashboardRV.getAdapter().getItemCount());
    }
}
