/*
 * Shows the signed-in user's state, district and city from the saved session and lets the user
 * open the project screens for the ISSR or AHP component, view stored data, or log out. When the
 * user arrives from login with a connection, it clears the local project table and starts two
 * background SOAP calls, one per component, whose replies are added to that table. The mobile
 * number, location codes and component value live in shared fields: each background task writes
 * them just before calling getProjectData, which reads them to build the request.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DashBoard extends AppCompatActivity {

    /**
     * Opens a confirmation dialog; the session is cleared only when the user picks Logout.
     */
    ImageButton logoutBtn;

    SessionManager sessionManager;
    TextView stText, dtText, ctText;
    LinearLayout issrLayout, ahpLayout, ddLayout;
    DBManager dbManager;
    /**
     * componentValue is written by the tile clicks and by each GetAsyncData task, so after both
     * start-up tasks run it holds whichever component was set last.
     */
    String componentValue, mobileNo, stCode, dtCode, ctCode;
    ConnectionDetector cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);

        // Must run after setContentView, since the views are looked up in that layout, and before
        // the texts below are set on them.
        initViews();

        sessionManager = new SessionManager(DashBoard.this);
        dbManager = new DBManager(DashBoard.this);
        cd = new ConnectionDetector(DashBoard.this);

        // The display names fall back to the literal text "null" when a key is missing, while the
        // codes below fall back to a real null.
        stText.setText(sessionManager.getSharedPref().getString("_STATE", "null"));
        dtText.setText(sessionManager.getSharedPref().getString("_DISTRICT", "null"));
        ctText.setText(sessionManager.getSharedPref().getString("_CITY", "null"));

        mobileNo = sessionManager.getSharedPref().getString("_MOBILE_NO", null);
        stCode = sessionManager.getSharedPref().getString("_ST_CODE", null);
        dtCode = sessionManager.getSharedPref().getString("_DT_CODE", null);
        ctCode = sessionManager.getSharedPref().getString("_CT_CODE", null);

        // The download runs only on a fresh login: DisplayData returns here with is_From set to
        // "DisplayData", which does not match, so going back from there keeps the stored rows.
        // Because of the && the extras are read only when a connection is found.
        if (cd.isConnectingToInternet() && getIntent().getExtras().getString("is_From").equalsIgnoreCase("Login1")) {
            // The table is emptied once before both tasks start, because saveData only adds rows.
            // ISSR and AHP replies therefore build up together instead of one replacing the other.
            dbManager.helper.deleteCreateProjectTable();
            new GetAsyncData().execute(mobileNo, stCode, dtCode, ctCode, "ISSR");
            new GetAsyncData().execute(mobileNo, stCode, dtCode, ctCode, "AHP");
        }

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });


        issrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentValue = "ISSR";
                Intent intent = new Intent(DashBoard.this, ProjectInfo.class);
                intent.putExtra("selectedProject", componentValue);
                startActivity(intent);
                // finish() takes the dashboard off the back stack, so the next screen has to start
                // it again to come back here.
                finish();
            }
        });

        ahpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                componentValue = "AHP";
                Intent intent = new Intent(DashBoard.this, ProjectInfo.class);
                intent.putExtra("selectedProject", componentValue);
                startActivity(intent);
                finish();
            }
        });

        ddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashBoard.this, DisplayData.class);
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * The ISSR and AHP tiles are made visible here whatever their visibility in the layout.
     */
    private void initViews() {
        stText = findViewById(R.id.textstate);
        dtText = findViewById(R.id.textdistrict);
        ctText = findViewById(R.id.textcity);
        logoutBtn = findViewById(R.id.logoutBtn);
        issrLayout = findViewById(R.id.issrLayout);
        ahpLayout = findViewById(R.id.ahpLayout);
        ddLayout = findViewById(R.id.ddLayout);

        issrLayout.setVisibility(View.VISIBLE);
        ahpLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Runs the request with whatever values are in the shared fields, and stops the user with a
     * progress dialog while it waits.
     */
    @SuppressLint("StaticFieldLeak")
    class GetProjectDetails extends AsyncTask<Void, Void, String> {
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {

            pd = new ProgressDialog(DashBoard.this);
            pd.setMessage("Please wait....");
            pd.show();
            // Not cancelable, so the dialog stays until onPostExecute closes it.
            pd.setCancelable(false);
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            pd.cancel();
            // A null response means the call failed or timed out. In that case the dialog just
            // closes and the table is left untouched.
            if (response != null) {
                try {
                    // Unlike saveData, this path empties the table before saving, so only this
                    // reply's projects remain. It opens ProjectInfo only if the save reports
                    // success.
                    dbManager.helper.deleteCreateProjectTable();
                    if (dbManager.helper.saveProjectDetails(response)) {
                        Intent intent = new Intent(DashBoard.this, ProjectInfo.class);
                        intent.putExtra("selectedProject", componentValue);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "error while saving data", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something went wrong..!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            return getProjectData();
        }

    }



    /**
     * Fetches the projects of the component given as the fifth argument (after mobile number and
     * state, district and city codes) and appends them to the local project table.
     */
    @SuppressLint("StaticFieldLeak")
    class GetAsyncData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null) {
                saveData(response);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // These writes go into the activity's fields rather than local variables because
            // getProjectData takes no parameters and reads the fields.
            mobileNo = params[0];
            stCode = params[1];
            dtCode = params[2];
            ctCode = params[3];
            componentValue = params[4];
            return getProjectData();
        }

    }

    public final String SOAP_ACTION4 = "http://Pmaymis.gov.in/GetCityProjectDetails";
    public final String OPERATION_NAME4 = "GetCityProjectDetails";
    /**
     * The endpoint can be overridden with the system property soap.address. Otherwise the built-in
     * service address is used.
     */
    public final String SOAP_ADDRESS = System.getProperty("soap.address", "https://pmaymis.gov.in/Service_Mobile.asmx");
    public final String WSDL_TARGET_NAMESPACE = "http://Pmaymis.gov.in/";

    /**
     * Builds a SOAP 1.1 call named GetCityProjectDetails with five string parameters taken from
     * the shared fields. It sends the call over HTTP and returns the trimmed text of the single
     * primitive reply. It returns null on any failure, which callers treat as "nothing to save".
     * This is a blocking network call, so it must run off the main thread, as both task classes
     * do.
     */
    public String getProjectData() {
        String projectResult = null;

        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME4);

        PropertyInfo mobileNoProp = new PropertyInfo();
        mobileNoProp.setName("MobileNo"); //Define the variable name which matches the parameter of the web-service exactly.
        mobileNoProp.setValue(mobileNo); //setting the value to the property.
        mobileNoProp.setType(String.class);
        request.addProperty(mobileNoProp);

        PropertyInfo stateCodeProp = new PropertyInfo();
        stateCodeProp.setName("StateCode"); //Define the variable name which matches the parameter of the web-service exactly.
        stateCodeProp.setValue(stCode); //setting the value to the property.
        stateCodeProp.setType(String.class);
        request.addProperty(stateCodeProp);

        PropertyInfo districtCodeProp = new PropertyInfo();
        districtCodeProp.setName("DistrictCode"); //Define the variable name which matches the parameter of the web-service exactly.
        districtCodeProp.setValue(dtCode); //setting the value to the property.
        districtCodeProp.setType(String.class);
        request.addProperty(districtCodeProp);

        PropertyInfo cityCodeProp = new PropertyInfo();
        cityCodeProp.setName("CityCode"); //Define the variable name which matches the parameter of the web-service exactly.
        cityCodeProp.setValue(ctCode); //setting the value to the property.
        cityCodeProp.setType(String.class);
        request.addProperty(cityCodeProp);

        PropertyInfo componentProp = new PropertyInfo();
        componentProp.setName("Component"); //Define the variable name which matches the parameter of the web-service exactly.
        componentProp.setValue(componentValue); //setting the value to the property.
        componentProp.setType(String.class);
        request.addProperty(componentProp);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true; // note if service is .net based else(for Java) then it is .net = false;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

        try {
            androidHttpTransport.call(SOAP_ACTION4, envelope);
            // The cast assumes the service answers with one simple value. A structured reply
            // throws, is caught below, and gives null.
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            projectResult = result.toString().trim(); //trim used to remove if any extra spaces in response.

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This runs on the task's background thread, where a toast can't be made.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error: Timeout", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return projectResult;
    }

    private void logoutUser() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DashBoard.this);
        alertDialog.setTitle("Are you sure you want to Logout??");
        alertDialog.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sessionManager.logoutUser();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * The boolean from saveProjectDetails is ignored here, so a failed save of a background reply
     * goes unreported.
     */
    public void saveData(String response) {

        dbManager.helper.saveProjectDetails(response);

    }

}
