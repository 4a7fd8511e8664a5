/*
 * Wraps one private SharedPreferences file that holds the login session. It stores the mobile
 * number, login ID, OTP, a logged-in flag, and the state, district and city codes and names from
 * the details response. A single Editor is kept as a field and handed out by getEditor, so callers
 * batch puts on it and apply them. saveUserDetails swaps in a fresh editor before writing, and
 * logoutUser clears and commits through the current one.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    Context context;
    SharedPreferences sharedPref;
    /**
     * Package-private keys written by the OTP step; the public keys below hold the location values
     * stored by saveUserDetails.
     */
    static final String
            KEY_MOBILE_NO = "_MOBILE_NO",
            KEY_LOGIN_ID = "_USER_ID",
            KEY_OTP = "_OTP",
            KEY_IS_LOGIN = "IS_LOGIN";
    public static final String
            KEY_ST_CODE = "_ST_CODE",
            KEY_DT_CODE = "_DT_CODE",
            KEY_CT_CODE = "_CT_CODE",
            KEY_STATE = "_STATE",
            KEY_DISTRICT = "_DISTRICT",
            KEY_CITY = "_CITY";
    /**
     * Returned by getEditor. After saveUserDetails replaces it, any reference kept from before
     * points to the older editor.
     */
    SharedPreferences.Editor editor;
    private static final String KEY_SH_PREF_DETAILS = "KEY_DATA_SBMPMAAVASYOJANA";

    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        sharedPref = context.getSharedPreferences(KEY_SH_PREF_DETAILS, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    public SharedPreferences getSharedPref() {
        return sharedPref;
    }

    SharedPreferences.Editor getEditor() {
        return editor;
    }

    void saveUserDetails(String response) {
        Log.i("info","data response :"+response);
        editor = sharedPref.edit();
        try {
            // Expects a JSON array whose first element is the details object, either nested or as
            // a string. For [{"State_Code":"X",...}], getString(0) yields the object text, which
            // is parsed again. Any missing key throws before apply.
            JSONObject jsonObject = new JSONObject(new JSONArray(response).getString(0));
            editor.putString(KEY_ST_CODE, jsonObject.getString("State_Code"));
            editor.putString(KEY_DT_CODE, jsonObject.getString("District_Code"));
            editor.putString(KEY_CT_CODE, jsonObject.getString("City_Code"));
            editor.putString(KEY_STATE, jsonObject.getString("State_Name"));
            editor.putString(KEY_DISTRICT, jsonObject.getString("District_Name"));
            editor.putString(KEY_CITY, jsonObject.getString("City_Name"));
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
            // Drops the puts made before the failure, so no later apply writes them.
            editor = sharedPref.edit();
        }
    }

    void logoutUser() {
        // Clearing and committing removes every key in the file, including IS_LOGIN, so LoginPage
        // shows the form again. The context must be an Activity, or the finish cast below throws.
        editor.clear();
        editor.commit();
        Intent i = new Intent();
        i.setClass(context,LoginPage.class);
        context.startActivity(i);
        ((Activity)context).finish();
    }

}
