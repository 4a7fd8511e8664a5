/*
 * Sends one saved project record to the server off the main thread and, on success, marks it in
 * the local database and reopens the saved-data list. The caller passes the record as a JSON
 * string to execute. doInBackground first rebuilds that JSON with the named fields the upload
 * expects, then hands it to UploadOffline. A progress dialog blocks the screen from onPreExecute
 * until onPostExecute, which reads the reply and shows a toast for each outcome.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSubmitTask extends AsyncTask<String, Void, String> {
    @SuppressLint("StaticFieldLeak")
    Context context;
    private DBManager dbManager;
    ProgressDialog pd;
    /**
     * Identify the record to update locally once the server accepts it.
     */
    String projectAnnexID, vertical;

    public UserSubmitTask(Context context, DBManager dbManager, String annexID, String vertical) {
        this.context = context;
        this.dbManager = dbManager;
        this.projectAnnexID = annexID;
        this.vertical = vertical;
    }


    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setMessage("Please wait....");
        pd.show();
        // The back button cannot dismiss the dialog, so it stays up until onPostExecute cancels
        // it.
        pd.setCancelable(false);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog is closed before the reply is checked, so it closes on every outcome,
        // including exceptions.
        pd.cancel();

        try {
            if (result != null) {
                JSONObject jobj = new JSONObject(result);
                String status = jobj.getString("status");

                // The reply must hold "status" as the text "true" in any case; a missing key
                // throws and ends in the generic toast.
                if (status.equalsIgnoreCase("true")) {
                    boolean isUpdated = DBManager.helper.updateProjectDetails(projectAnnexID, vertical);

                    if (isUpdated) {
                        // The reply is parsed again just to read its "msg" text.
                        Toast.makeText(context, new JSONObject(result).getString("msg"), Toast.LENGTH_LONG).show();

                        // Reopens the saved-data list
                        Intent displayDataIntent = new Intent(context, DisplayData.class);
                        context.startActivity(displayDataIntent);
                        ((Activity) context).finish();
                    } else {
                        Toast.makeText(context, "DB SYNC Failed to Dashboard.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Failed While Uploading", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, "Error while uploading Data", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong..!!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... json) {
        // Only the first argument is read; the JSON building returns null if any expected key is
        // missing.
        String jsonData = createSubmitJson(json[0]);

        return new UploadOffline().uploadData(jsonData);
    }


    /**
     * The numbered keys stay in the object, and their values are copied under named keys, so
     * {"2":"A1"} gives both "2":"A1" and "Annexure_ID":"A1".
     */
    private String createSubmitJson(String result) {
        String jobjNew = null;

        try {

            JSONObject jobj = new JSONObject(result);
            // With org.json, putting a null value removes the key, so a missing session value
            // leaves its field out.
            jobj.put("MobileNo", new SessionManager(context).getSharedPref().getString("_MOBILE_NO", null));
            jobj.put("UserId", new SessionManager(context).getSharedPref().getString("_USER_ID", null));
            jobj.put("Annexure_ID", jobj.getString("2"));
            jobj.put("ProjectName", jobj.getString("3"));
            jobj.put("ProjectVertical", jobj.getString("4"));
            jobj.put("ProjectSanctionDate", jobj.getString("5"));
            jobj.put("NumberofHousesSanctioned", jobj.getString("6"));
            jobj.put("HouseGrounded", jobj.getString("7"));
            jobj.put("HouseCompleted", jobj.getString("8"));
            jobj.put("Latitude", jobj.getString("9"));
            jobj.put("Longtitude", jobj.getString("10"));
            jobj.put("ImageTakenDate", jobj.getString("11"));
            jobj.put("ImageName", jobj.getString("12"));
            jobj.put("State_Code", new SessionManager(context).getSharedPref().getString("_ST_CODE", null));
            jobj.put("District_Code", new SessionManager(context).getSharedPref().getString("_DT_CODE", null));
            jobj.put("City_Code", new SessionManager(context).getSharedPref().getString("_CT_CODE", null));

            jobjNew = jobj.toString();


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobjNew;
    }
}
