/*
 * Runs the two-step OTP login screen and keeps the user signed in across launches. A submit checks
 * the mobile number and login ID locally, then GenerateOTP calls the SendOTP SOAP operation; on
 * success the inputs lock and the OTP row appears. Submitting the OTP runs CheckOTP against the
 * Login operation, which on success stores the session through SessionManager and chains
 * GetLoginDetails, whose response is saved before DashBoard opens. The three tasks share the
 * activity fields holding the entered mobile number, login ID and OTP, which the click handlers
 * set on the UI thread before each task starts its network call on a background thread.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginPage extends AppCompatActivity {
    Button submit, reset, submitOTP;
    EditText mobileno, loginid, otpno;
    LinearLayout linearOtp, linearloginid;
    SessionManager sessionManager;
    /**
     * isChecked records whether the last submit passed client validation. It gates the OTP button.
     */
    Boolean isLogin, isChecked = false;
    ConnectionDetector cd;
    /**
     * Copies of the entered values, captured on click and later read by the SOAP builders on a
     * background thread; the builders never read the views themselves.
     */
    String pho, otp, loginID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_page);
        initViews();
        sessionManager = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(LoginPage.this);

        // A saved true flag skips the login form; in this file only CheckOTP writes it. The
        // "Login" extra sent here differs from the "Login1" sent after a fresh login.
        isLogin = sessionManager.getSharedPref().getBoolean(SessionManager.KEY_IS_LOGIN,false);
        if(isLogin){
            Intent i = new Intent();
            i.setClass(LoginPage.this,DashBoard.class);
            i.putExtra("is_From","Login");
            startActivity(i);
            finish();
        }

        // Only a warning at start-up; each button checks connectivity again before it sends any
        // request.
        if (cd.isConnectingToInternet()) {
            Log.i("info", "internet is available");
        }else {
            Toast.makeText(LoginPage.this,"No Internet Connection",Toast.LENGTH_LONG).show();
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cd.isConnectingToInternet()) {

                    pho = mobileno.getText().toString();
                    loginID = loginid.getText().toString();
                    // The assignment both tests the validation result and keeps it in isChecked,
                    // so a later failed submit sets the flag back to false.
                    if(isChecked = isValidate(pho,loginID)) {
                        new GenerateOTP().execute();
                    }
                }else {
                    Toast.makeText(LoginPage.this,"No Internet Connection",Toast.LENGTH_LONG).show();
                }
            }
        });

        submitOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChecked && cd.isConnectingToInternet()) {
                    otp = otpno.getText().toString();
                    // An empty OTP gets a field error and no request is sent.
                    if(otp.equalsIgnoreCase("")){
                        otpno.setError("Please Enter OTP No.!");
                    }else{
                        new CheckOTP().execute();
                    }
                }else {
                    Toast.makeText(LoginPage.this,"No Internet Connection",Toast.LENGTH_LONG).show();
                }
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the service has accepted them, only the OTP field is cleared, leaving the
                // locked mobile number and login ID in place. Before that, both input fields are
                // cleared.
                if(!mobileno.isEnabled()) {
                    otpno.setText("");
                }else {
                    mobileno.setText("");
                    loginid.setText("");
                }
            }
        });
    }

    /**
     * Returns true only when the mobile number is exactly 10 characters long and the login ID is 4
     * to 20 letters, digits or underscores. Only the first failing field gets an error mark: with
     * "12345" and "ab", just the mobile field is flagged, because the login ID is never checked.
     * The mobile test counts characters only.
     */
    private boolean isValidate(String pho, String loginID) {
        if (pho.length() >= 10 && pho.length() <= 10) {
            if (loginID.matches("[0-9a-zA-Z_]*") && loginID.length() >= 4 && loginID.length() <= 20) {
                Log.i("info","client validation");
                return true;
            } else {
                loginid.setError("Invalid Login ID");
            }
        } else {
            mobileno.setError("Not Valid Number");
        }
        return false;
    }

    private void initViews(){
        submit = findViewById(R.id.buttsubmit);
        reset = findViewById(R.id.buttreset);
        submitOTP = findViewById(R.id.buttsubmitOTP);
        mobileno = findViewById(R.id.editmobno);
        otpno = findViewById(R.id.editotpno);
        linearOtp = findViewById(R.id.linearOtp);
        linearloginid = findViewById(R.id.linearLoginID);
        loginid = findViewById(R.id.editloginid);
        // INVISIBLE rather than GONE, so the OTP row keeps its layout space until GenerateOTP
        // reveals it.
        linearOtp.setVisibility(View.INVISIBLE);
    }

    /**
     * Each SOAP action is the target namespace followed by its operation name. getData,
     * getPostData and getPostData2 use these pairs for SendOTP, Login and GetLoginDetails.
     */
    public final String SOAP_ACTION = "http://Pmaymis.gov.in/SendOTP";
    public final String OPERATION_NAME = "SendOTP";
    public final String SOAP_ACTION2 = "http://Pmaymis.gov.in/Login";
    public final String OPERATION_NAME2 = "Login";
    public final String SOAP_ACTION3 = "http://Pmaymis.gov.in/GetLoginDetails";
    public final String OPERATION_NAME3 = "GetLoginDetails";
    /**
     * The soap.address system property overrides the endpoint; without it, the built-in service
     * URL is used.
     */
    public final String SOAP_ADDRESS = System.getProperty("soap.address", "https://pmaymis.gov.in/Service_Mobile.asmx");
    public final String WSDL_TARGET_NAMESPACE = "http://Pmaymis.gov.in/";

    @SuppressLint("StaticFieldLeak")
    class GenerateOTP extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(LoginPage.this);
            pd.setMessage("Please wait....");
            pd.show();
            // With cancelable false, back presses and outside taps do not dismiss the dialog; it
            // stays until onPostExecute cancels it.
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            pd.cancel();
            // A null response, from any network or SOAP error in getData, closes the dialog with
            // the error toast.
            if (response != null) {
                try {
                    // The response must be a JSON object with a status string. True and false are
                    // compared ignoring case, and any other status only closes the dialog. A
                    // missing key or non-JSON text throws into the catch below.
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("false")) {
                        Toast.makeText(getApplicationContext(), "Invalid Credentials", Toast.LENGTH_LONG).show();
                    } else if (new JSONObject(response).getString("status").equalsIgnoreCase("true")) {
                        linearOtp.setVisibility(View.VISIBLE);
                        linearloginid.setVisibility(View.VISIBLE);
                        // Locking both inputs keeps the values used for the OTP request fixed, and
                        // the reset handler reads this disabled state to clear only the OTP.
                        mobileno.setEnabled(false);
                        loginid.setEnabled(false);
                        submit.setVisibility(View.GONE);
                        submitOTP.setVisibility(View.VISIBLE);
                        // The text shown is the service's own msg field.
                        Toast.makeText(getApplicationContext(), new JSONObject(response).getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getData();
        }
    }

    //Post data to service....
    public String getData(){
        SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        PropertyInfo pi = new PropertyInfo();
        pi.setName("MobileNo");
        pi.setValue(pho);
        pi.setType(String.class);
        Request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("UserId");
        pi1.setValue(loginID);
        pi1.setType(String.class);
        Request.addProperty(pi1);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialize the parameters in the form that ASP.NET web services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE HTTPT = new HttpTransportSE(SOAP_ADDRESS);
        String response = null;
        try {
            HTTPT.call(SOAP_ACTION, envelope);
            // A result that is not a SoapPrimitive fails this cast, and the catch turns that into
            // a null return.
            SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
            response = sa.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @SuppressLint("StaticFieldLeak")
    class CheckOTP extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(LoginPage.this);
            pd.setMessage("Please wait....");
            pd.show();
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            pd.cancel();
            if (response != null) {
                try {
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("false")) {
                        Toast.makeText(getApplicationContext(), new JSONObject(response).getString("msg"), Toast.LENGTH_LONG).show();
                    } else if (new JSONObject(response).getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(getApplicationContext(), new JSONObject(response).getString("msg"), Toast.LENGTH_LONG).show();
                        // All four puts go through the one shared editor and are written together
                        // by the apply below. Setting IS_LOGIN to true here is what lets onCreate
                        // skip this screen on the next launch.
                        sessionManager.getEditor().putString(SessionManager.KEY_MOBILE_NO,pho);
                        sessionManager.getEditor().putString(SessionManager.KEY_LOGIN_ID,loginID);
                        sessionManager.getEditor().putString(SessionManager.KEY_OTP,otp);
                        sessionManager.getEditor().putBoolean(SessionManager.KEY_IS_LOGIN,true);
                        sessionManager.getEditor().apply();

                        // Started from onPostExecute on the UI thread, so the details request
                        // begins only after the session values have been applied.
                        new GetLoginDetails().execute();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getPostData();
        }
    }

    //Post data to service....
    public String getPostData(){
        SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME2);
        PropertyInfo pi = new PropertyInfo();
        pi.setName("MobileNo");
        pi.setValue(pho);
        pi.setType(String.class);
        Request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("UserId");
        pi1.setValue(loginID);
        pi1.setType(String.class);
        Request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("OTP");
        pi2.setValue(otp);
        pi2.setType(String.class);
        Request.addProperty(pi2);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE HTTPT = new HttpTransportSE(SOAP_ADDRESS);
        String response = null;
        try {
            HTTPT.call(SOAP_ACTION2, envelope);
            SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
            response = sa.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    //Post data to service....
    public String getPostData2(){
        SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME3);
        PropertyInfo pi = new PropertyInfo();
        pi.setName("MobileNo");
        pi.setValue(pho);
        pi.setType(String.class);
        Request.addProperty(pi);
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("UserId");
        pi1.setValue(loginID);
        pi1.setType(String.class);
        Request.addProperty(pi1);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Request);
        HttpTransportSE HTTPT = new HttpTransportSE(SOAP_ADDRESS);
        String response = null;
        try {
            HTTPT.call(SOAP_ACTION3, envelope);
            SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();
            response = sa.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    @SuppressLint("StaticFieldLeak")
    class GetLoginDetails extends AsyncTask<Void, Void, String> {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(LoginPage.this);
            pd.setMessage("Please wait....");
            pd.show();
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            pd.cancel();
            if (response != null) {
                try {
                    // saveUserDetails catches its own JSON errors, so a malformed response still
                    // reaches the DashBoard launch; this catch covers other exceptions.
                    sessionManager.saveUserDetails(response);
                    Intent intent = new Intent(LoginPage.this, DashBoard.class);
                    intent.putExtra("is_From","Login1");
                    startActivity(intent);
                    // finish takes the login screen off the back stack, so pressing back in
                    // DashBoard does not return here.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getPostData2();
        }
    }
}
