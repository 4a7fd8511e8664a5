/*
 * Base class for the app's tests. One SOAP service runs per test class on a free port, and its
 * address reaches the app through the soap.address system property. Each test gets the Robolectric
 * application, an in-line AsyncTask executor, and helpers that seed the session, the network, the
 * project table and captures, and that follow started activities. Subclasses call storeSession or
 * dashBoard first when a screen needs a login. They call idle after any action whose reply is
 * posted to the main looper.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import soapstandin.SoapServiceStandIn;

/**
 * Runs the app in Robolectric against the stand-in SOAP service, started in this JVM; AsyncTasks
 * run their background work in line, and their results come with idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The officer whose login the service accepts; storeSession stores these two with fixed state,
     * district and city codes.
     */
    static final String MOBILE = "9876543210", USER = "ULB_OFFICER1";
    static SoapServiceStandIn service;
    Application app;

    @BeforeClass
    public static void startService() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back for the address.
        service = SoapServiceStandIn.start(0, "stubs/soap-service/officers.txt");
        System.setProperty("soap.address", "http://127.0.0.1:" + service.getPort() + "/Service_Mobile.asmx");
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Set again before every test because the timeout test swaps in a threaded executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, where onPostExecute results, toasts
        // and dialog callbacks land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences prefs() {
        return new SessionManager(app).getSharedPref();
    }

    /** The session that a login of officer 1 leaves. */
    void storeSession() {
        // commit rather than apply, so the values are written before the next activity reads them.
        prefs().edit().putString(SessionManager.KEY_MOBILE_NO, MOBILE).putString(SessionManager.KEY_LOGIN_ID, USER)
                .putBoolean(SessionManager.KEY_IS_LOGIN, true)
                .putString(SessionManager.KEY_ST_CODE, "09").putString(SessionManager.KEY_DT_CODE, "162")
                .putString(SessionManager.KEY_CT_CODE, "800734").putString(SessionManager.KEY_STATE, "Uttar Pradesh")
                .putString(SessionManager.KEY_DISTRICT, "Lucknow").putString(SessionManager.KEY_CITY, "Lucknow").commit();
    }

    void setNetwork(int type) {
        // A negative type, such as TYPE_NOT_CONNECTED, means no active network at all; any other
        // value becomes a connected network of that type.
        NetworkInfo network = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** Opens the dashboard of a stored session, as it is opened from the given screen. */
    DashBoard dashBoard(String isFrom) {
        storeSession();
        // setup runs create, start and resume, so the dashboard's startup work is queued before
        // idle delivers it.
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class, new Intent(app, DashBoard.class)
                .putExtra("is_From", isFrom)).setup().get();
        idle();
        return dashBoard;
    }

    /** Captures of these projects (annexure id, vertical, name, ...), as ProjectInfo saves them. */
    static void savedCaptures(Application app, String... projects) {
        DBManager dbManager = new DBManager(app);
        // The arguments are read three at a time, so their count must be a multiple of three. Each
        // project is saved as a one-item array before its capture, so saveImageData finds the row
        // to update.
        for (int i = 0; i < projects.length; i += 3) {
            dbManager.helper.saveProjectDetails("[" + project(projects[i], projects[i + 1], projects[i + 2]) + "]");
            dbManager.helper.saveImageData(capture(projects[i], projects[i + 1]));
        }
    }

    /** A project of GetCityProjectDetails' reply. */
    static String project(String annexureId, String vertical, String name) {
        // Every field except id, vertical and name is fixed: for example, 10 sanctioned, 8
        // grounded and 5 completed.
        return "{\"NameofCity\":\"Lucknow\",\"ProjectName\":\"" + name + "\",\"ProjectVertical\":\"" + vertical
                + "\",\"ProjectSanctionDate\":\"01/01/2018\",\"NumberofHousesSanctioned\":\"10\",\"HouseGrounded\":\"8\","
                + "\"HouseCompleted\":\"5\",\"AnnexureID\":\"" + annexureId + "\"}";
    }

    static String capture(String annexureId, String vertical) {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A blank 4x4 bitmap compressed as ProjectInfo does. NO_WRAP keeps line breaks out of the
        // Base64, which sits inside a JSON string literal.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        return "{\"lat\":\"26.85\",\"long\":\"80.95\",\"imgData\":\"" + Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP)
                + "\",\"imgCapDate\":\"16/12/2026 10:00:00\",\"projectID\":\"" + annexureId + "\",\"vertical\":\"" + vertical + "\"}";
    }

    /** The activity that the last one started, checked to be of this class, created and shown. */
    static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call checks the next started
        // activity in order; with none left, the null intent fails here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
