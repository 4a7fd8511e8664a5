/*
 * Drives the app's connectivity receiver. Each test sets the active network and broadcasts
 * CONNECTIVITY_ACTION, and if an UploadOffline service is started, it runs that service's first
 * command by hand. Uploads are counted through the service's Insert_AHP_ISSR_Image_JSON calls. The
 * counts are checked against the rows still pending and the notifications UploadOffline posts.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A connection to Wi-Fi or mobile uploads every pending capture in the background. */
public class BackgroundUploadJobTest extends AppTest {

    /**
     * Broadcasts a connectivity change and starts the UploadOffline service that it asks for, with
     * its first upload done and the rest queued; false when it asks for none.
     */
    boolean connect(int networkType) {
        setNetwork(networkType);
        // Sent through the app so the registered receiver sees the network set just before.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Takes only the next started service; when the receiver starts none, this is null and the
        // method returns false.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(UploadOffline.class.getName(), started.getComponent().getClassName());
            // Robolectric does not run started services by itself, so the service is built,
            // created and given start id 1 here.
            Robolectric.buildService(UploadOffline.class, started).create().get().onStartCommand(started, 0, 1);
        }
        return started != null;
    }

    List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null" instead of failing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void wifiUploadsEveryPendingCapture() throws Exception {
        storeSession();
        savedCaptures(app, "ANX-0901", "ISSR", "Jankipuram ISSR Phase I", "ANX-0951", "AHP", "Gomti Nagar AHP Towers");
        // Read before connecting because the service's counters keep counting across the tests of
        // the class.
        int uploads = service.calls("Insert_AHP_ISSR_Image_JSON");
        connect(ConnectivityManager.TYPE_WIFI);
        // This second idle runs the queued uploads after the first, so both captures are sent.
        idle();
        assertEquals(uploads + 2, service.calls("Insert_AHP_ISSR_Image_JSON"));
        assertNull(DBManager.helper.getAllProjectsData());
        // ANX-0951, saved second, comes before ANX-0901 in the expected text.
        assertEquals("[ANX-0951(AHP)successfully uploaded., ANX-0901(ISSR)successfully uploaded.]", notificationTexts().toString());
        // A stopped UploadOffline is expected once nothing is pending.
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void aRefusedCaptureIsTriedOnceAndStaysPending() throws Exception {
        savedCaptures(app, "ANX-9999", "AHP", "Unknown To The Service");
        int uploads = service.calls("Insert_AHP_ISSR_Image_JSON");
        connect(ConnectivityManager.TYPE_MOBILE);
        // Five single tasks instead of idle, so only a bounded number of queued steps can run
        // before the counts are checked.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(uploads + 1, service.calls("Insert_AHP_ISSR_Image_JSON"));
        assertEquals(1, DBManager.helper.getAllProjectsData().size());
        assertEquals("[ANX-9999(AHP) : Failed to upload!]", notificationTexts().toString());
    }

    @Test
    public void noConnectionStartsNoUpload() {
        assertFalse(connect(NetworkUtils.TYPE_NOT_CONNECTED));
        // Bluetooth is connected but is neither Wi-Fi nor mobile, so it must not start uploads
        // either.
        assertFalse(connect(ConnectivityManager.TYPE_BLUETOOTH));
    }
}
