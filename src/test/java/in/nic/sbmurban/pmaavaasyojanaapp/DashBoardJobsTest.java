/*
 * Covers what the dashboard does when it opens and when the user logs out. Opened from "Login1",
 * it shows the stored state, district and city and fetches both verticals' projects into
 * DBManager. Reopened from "DisplayData", it fetches nothing and keeps the rows and pending
 * captures. A server that listens but never answers drives the timeout path, and logout asks for
 * confirmation before clearing the session.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The dashboard after a fresh login, and logout. */
public class DashBoardJobsTest extends AppTest {

    @Test
    public void aFreshLoginFetchesTheCitysProjects() throws Exception {
        DashBoard dashBoard = dashBoard("Login1");
        assertEquals("Uttar Pradesh Lucknow Lucknow", dashBoard.stText.getText() + " " + dashBoard.dtText.getText()
                + " " + dashBoard.ctText.getText());
        assertEquals(Arrays.asList("Jankipuram ISSR Phase I", "Aliganj ISSR Slum Block"), DBManager.helper.getProjectNames("ISSR"));
        assertEquals(Arrays.asList("Gomti Nagar AHP Towers", "Sultanpur Road AHP Housing"), DBManager.helper.getProjectNames("AHP"));

        // Counted before reopening; reopening from "DisplayData" must leave the count unchanged.
        int fetches = service.calls("GetCityProjectDetails");
        // A pending capture is added so the test also sees that the reopen keeps it.
        assertTrue(DBManager.helper.saveImageData(capture("ANX-0952", "AHP")));
        dashBoard("DisplayData");
        assertEquals(fetches, service.calls("GetCityProjectDetails"));
        // Four names: the two ISSR and the two AHP from the first fetch.
        assertEquals(4, DBManager.helper.getProjectNames().size());
        assertEquals(1, DBManager.helper.getAllProjectsData().size());
    }

    @Test
    public void aFetchThatTimesOutShowsItsToast() throws Exception {
        // The socket is bound but never answered, so the SOAP call can only wait until it times
        // out.
        try (ServerSocket silent = new ServerSocket(0)) {
            String address = System.getProperty("soap.address");
            System.setProperty("soap.address", "http://127.0.0.1:" + silent.getLocalPort() + "/Service_Mobile.asmx");
            DashBoard dashBoard = dashBoard("Login");
            System.setProperty("soap.address", address);
            // On a real thread, get() can block for the background result while the main looper
            // stays free.
            ShadowPausedAsyncTask.overrideExecutor(command -> new Thread(command).start());
            // The task yields null on a timeout; its toast is posted to the main looper, hence the
            // idle before the check.
            assertNull(dashBoard.new GetAsyncData().execute(MOBILE, "09", "162", "800734", "ISSR").get());
            idle();
            assertEquals("Error: Timeout", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logoutClearsTheSession() {
        DashBoard dashBoard = dashBoard("Login");
        dashBoard.logoutBtn.performClick();
        // NEGATIVE dismisses the dialog and keeps the session. POSITIVE, below, clears every
        // preference and opens LoginPage.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean(SessionManager.KEY_IS_LOGIN, false));
        dashBoard.logoutBtn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getAll().isEmpty());
        started(LoginPage.class);
        assertTrue(dashBoard.isFinishing());
    }
}
