/*
 * Shows the splash layout, checks connectivity and three runtime permissions (storage read,
 * camera, fine location), and opens LoginPage after a two-second delay once all three are granted.
 * Permissions are requested one at a time in the fixed order storage, camera, location. Each
 * answer comes back through onRequestPermissionsResult, which requests the next missing one or
 * calls callIntentMethod. SendVersionNo fetches a JSON version number in the background and
 * compares it with vercode. A match runs the same permission flow; a mismatch shows a blocking
 * old-version dialog. Connectivity only decides which toast appears and never stops navigation.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity{

    Boolean isInternetPresent = false;
    ConnectionDetector cd;
final Context context = this;
    /**
     * rest holds the raw body read by getVersionData and versioncode the "VersionNo" parsed from
     * it; both stay null until a fetch and parse succeed.
     */
    String rest,versioncode;
    /**
     * Local version, compared ignoring case with versioncode; any other value from the server
     * leads to alertversiondialog.
     */
    String vercode="1.0.0.6";
    String url_versionno_sent;
    /**
     * The three request codes must stay distinct, because onRequestPermissionsResult tells the
     * pending request apart only by this number.
     */
    private int STORAGE_PERMISSION_CODE = 23;
    private int CAMERA_PERMISSION_CODE = 20;
    private int LOCATION_PERMISSION_CODE = 28;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        url_versionno_sent = getResources().getString(R.string.version_url);
        cd = new ConnectionDetector(this);
        isInternetPresent = cd.isConnectingToInternet();
        // With everything already granted, navigation starts at once and the chain below only
        // logs, so callIntentMethod runs once on this path.
        if (isReadStorageAllowed() && isCameraAllowed() && isLocationAllowed()) {
            callIntentMethod();
        }

        // Requests only the first missing permission. For example, with storage granted and camera
        // missing, code 20 is sent, and the location request waits until the camera result
        // arrives.
        if (isReadStorageAllowed()) {
            if (isCameraAllowed()) {
                if (isLocationAllowed()) {
                    Log.i("PermissionCheck", "Permissions Satisfied");
                } else {
                    requestLocationPermission();
                }
            } else {
                requestCameraPermission();
            }
        } else {
            requestStoragePermission();
        }

        // An offline start only gets a warning: a saved IS_LOGIN flag picks the offline-mode
        // message, otherwise the user is told that login needs a connection.
        if(!isInternetPresent) {
            SessionManager session = new SessionManager(this);
            if (session.getSharedPref().getBoolean("IS_LOGIN", false)) {
                Toast.makeText(this,"No Internet Connection \n Offline mode",Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this,"Internet Connection is necessary at login Time",Toast.LENGTH_LONG).show();            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @SuppressLint("StaticFieldLeak")
    class SendVersionNo extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            getVersionData();

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                // If the fetch or parse failed, versioncode is still null, so this call throws and
                // the catch below shows the slow-network toast instead of navigating.
                if (versioncode.equalsIgnoreCase(vercode)) {

                    if (isReadStorageAllowed() && isCameraAllowed() && isLocationAllowed()) {
                        callIntentMethod();
                    }

                    if (isReadStorageAllowed()) {
                        if (isCameraAllowed()) {
                            if (isLocationAllowed()) {
                                Log.i("PermissionCheck", "Permissions Satisfied");
                            } else {
                                requestLocationPermission();
                            }
                        } else {
                            requestCameraPermission();
                        }
                    } else {
                        requestStoragePermission();
                    }

                } else {
                    alertversiondialog();
                }
            }catch(Exception e){
                Toast.makeText(SplashScreen.this,"Network Connection may be slow!",Toast.LENGTH_LONG).show();

            }
        }

    }
    /**
     * Reads the whole response from the version_url resource, decodes it as ISO-8859-1, and stores
     * its "VersionNo" field in versioncode. Each stage catches and prints its own failure. A
     * failed connect or read leaves rest unchanged, and the parse then fails as well, so
     * versioncode keeps its previous value. The method blocks on the network, so it is called from
     * SendVersionNo's background step.
     */
    public void getVersionData() {
        InputStream inputstream = null;
        InputStreamReader ir_input=null;
        BufferedReader bufferedreader = null;
        String inputStr;
        try {
            URL url = new URL(url_versionno_sent);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            inputstream = urlConnection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            int BUFFER_SIZE = 8;
            assert inputstream != null;
            ir_input = new InputStreamReader(inputstream,"iso-8859-1");
            bufferedreader=new BufferedReader(ir_input,BUFFER_SIZE);
            StringBuilder sb = new StringBuilder();
            final int MAX_LENGTH = Integer.MAX_VALUE;
                // readLine drops the line terminators, so a multi-line body is joined into one
                // string before parsing.
                while ((inputStr = bufferedreader.readLine()) != null) {
                    sb.append(inputStr);
                    Log.d("String Buffer Length:-",""+sb.length());
                    if (sb.length() > MAX_LENGTH) {
                        throw new Exception("received data is too long");
                    }

                }
            System.out.println("Returninge of doInBackground :"+sb.toString());
            rest = sb.toString();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            // A failure while closing one of these is printed and skips the closes after it.
            try {
                if (inputstream != null)
                    inputstream.close();
                if (ir_input != null)
                    ir_input.close();
                if (bufferedreader != null)
                    bufferedreader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {

            JSONObject jsnobject = new JSONObject(rest);
            versioncode=jsnobject.getString("VersionNo");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

    }




    /**
     * Each of the three check methods asks the system on every call rather than caching, so a
     * grant from the permission dialog is seen at the next decision point.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int storageshow = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (storageshow == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    private boolean isCameraAllowed(){
        //Getting the permission status
        int camerashow = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        //If permission is granted returning true
        if (camerashow == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    private boolean isLocationAllowed(){
        //Getting the permission status
        int locationshow = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        //If permission is granted returning true
        if (locationshow == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {

        // The rationale check only logs; the request below is sent either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("info", "external storage permission check");
        }

        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    private void requestCameraPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Log.i("info", "camera permission check");
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
    }

    private void requestLocationPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i("info", "location permission check");
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
    }
    /**
     * Continues the chain from the permission just answered. A storage grant checks camera and
     * then location, a camera grant checks location, and a location grant navigates directly. A
     * denial, or an empty grantResults from a cancelled dialog, shows a toast and ends the chain,
     * leaving the user on the splash screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isCameraAllowed()) {
                    if (isLocationAllowed()) {
                        callIntentMethod();
                    } else {
                        requestLocationPermission();
                    }
                } else {
                    requestCameraPermission();
                }
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the storage permission", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == CAMERA_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isLocationAllowed()) {
                    callIntentMethod();
                } else {
                    requestLocationPermission();
                }
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the camera permission", Toast.LENGTH_LONG).show();
            }

        }
        if (requestCode == LOCATION_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Storage and camera are not rechecked, since the location request is only sent
                // after both were found granted.
                callIntentMethod();

            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the Location permission", Toast.LENGTH_LONG).show() ;
            }
        }
    }




    /**
     * Sleeps 2000 ms on a new thread so the splash stays visible without blocking the main thread.
     * It then starts LoginPage and finishes this activity, so Back does not return here. An
     * interrupt during the sleep skips the navigation.
     */
    private void callIntentMethod(){

        Thread logoTimer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    Intent menuIntent = new Intent();
                    menuIntent.setClass(SplashScreen.this,LoginPage.class);
                    startActivity(menuIntent);
                    finish();
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        });
        logoTimer.start();
    }
    /**
     * Non-cancelable notice whose only button closes the dialog and finishes the activity.
     */
    public void alertdialog()

    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("No Internet Connection,check your settings!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * setCancelable(false) forces the user through OK, which finishes the activity, so an outdated
     * build cannot get past the splash.
     */
    public void alertversiondialog()

    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You have old Version app, uninstall the old version app and download the latest app!");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
