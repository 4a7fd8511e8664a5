/*
 * Exercises LoginPage against the service's SendOTP and login replies. submit builds a fresh page
 * each time, so every case starts from empty fields. A valid request switches the page to its OTP
 * stage. Only the OTP the service last sent by SMS logs in; it stores the session and opens the
 * dashboard. A stored session skips the page altogether.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Request an OTP, log in with it, reset, and a stored login. */
public class LoginJobsTest extends AppTest {

    LoginPage page;

    void submit(String mobileNo, String loginId) {
        // A new activity on every call, so errors and visibility left by the previous submit do
        // not carry over.
        page = Robolectric.buildActivity(LoginPage.class).setup().get();
        page.mobileno.setText(mobileNo);
        page.loginid.setText(loginId);
        page.submit.performClick();
        idle();
    }

    @Test
    public void requestsAnOtp() {
        // Nine digits is refused on the field itself.
        submit("987654321", USER);
        assertEquals("Not Valid Number", page.mobileno.getError().toString());
        // A well-formed id that the service does not know gets a toast, and the OTP row stays
        // hidden.
        submit(MOBILE, "NOBODY_1");
        assertEquals("Invalid Credentials", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, page.linearOtp.getVisibility());
        submit(MOBILE, USER);
        assertEquals(View.VISIBLE, page.linearOtp.getVisibility());
        assertFalse(page.mobileno.isEnabled() || page.loginid.isEnabled());
        assertEquals(View.GONE, page.submit.getVisibility());
        assertEquals(View.VISIBLE, page.submitOTP.getVisibility());
        assertEquals("OTP sent to your registered mobile number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validatesMobileNumberThenLoginId() {
        // Each row holds a mobile number, a login id and the field that must show an error. With
        // both inputs empty only the mobile field errs, so the id is not checked once the mobile
        // number fails.
        String[][] refused = {{"98765432101", USER, "mobile"}, {MOBILE, "abc", "id"}, {MOBILE, "ab-12", "id"},
                {MOBILE, "A23456789012345678901", "id"}, {"", "", "mobile"}};
        int sent = service.calls("SendOTP");
        for (String[] input : refused) {
            submit(input[0], input[1]);
            assertEquals(input[2].equals("mobile"), page.mobileno.getError() != null);
            assertEquals(input[2].equals("id"), page.loginid.getError() != null);
        }
        // None of these inputs may reach SendOTP.
        assertEquals(sent, service.calls("SendOTP"));
    }

    @Test
    public void logsInWithTheOtp() {
        submit(MOBILE, USER);
        page.submitOTP.performClick();
        // An empty OTP is caught on the field, before any call.
        assertEquals("Please Enter OTP No.!", page.otpno.getError().toString());
        String otp = service.lastSms(MOBILE);
        // Chooses a six-digit code that is sure to differ from the one sent.
        page.otpno.setText(otp.equals("000000") ? "111111" : "000000");
        page.submitOTP.performClick();
        idle();
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean(SessionManager.KEY_IS_LOGIN, false));

        page.otpno.setText(otp);
        page.submitOTP.performClick();
        idle();
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean(SessionManager.KEY_IS_LOGIN, false));
        // Checks in one comparison that the mobile number, the id and the OTP actually sent were
        // all stored.
        assertEquals(MOBILE + USER + otp, prefs.getString(SessionManager.KEY_MOBILE_NO, null)
                + prefs.getString(SessionManager.KEY_LOGIN_ID, null) + prefs.getString(SessionManager.KEY_OTP, null));
        assertEquals("09/162/800734 Uttar Pradesh/Lucknow/Lucknow", prefs.getString(SessionManager.KEY_ST_CODE, null)
                + "/" + prefs.getString(SessionManager.KEY_DT_CODE, null) + "/" + prefs.getString(SessionManager.KEY_CT_CODE, null)
                + " " + prefs.getString(SessionManager.KEY_STATE, null) + "/" + prefs.getString(SessionManager.KEY_DISTRICT, null)
                + "/" + prefs.getString(SessionManager.KEY_CITY, null));
        // A fresh login marks the dashboard "Login1", the value DashBoardJobsTest opens with to
        // trigger the project fetch.
        assertEquals("Login1", started(DashBoard.class).getIntent().getStringExtra("is_From"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void resetClearsTheFieldsOrOnlyTheOtp() {
        // Before the OTP stage, reset clears both fields; after it, reset clears only the OTP.
        submit("12345", "ab");
        page.reset.performClick();
        assertEquals("", page.mobileno.getText().toString() + page.loginid.getText());
        submit(MOBILE, USER);
        page.otpno.setText("123456");
        page.reset.performClick();
        assertEquals("", page.otpno.getText().toString());
        assertEquals(MOBILE, page.mobileno.getText().toString());
    }

    @Test
    public void aStoredLoginOpensTheDashboard() {
        storeSession();
        page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // A stored login marks the dashboard "Login" rather than "Login1" and finishes the page.
        assertEquals("Login", started(DashBoard.class).getIntent().getStringExtra("is_From"));
        assertTrue(page.isFinishing());
    }
}
