/*
 * Uploads locally stored project records to a SOAP web service from a started service, one record
 * per round. onStartCommand calls uploadPendingDetails, which takes the first pending record,
 * loads its stored details, turns them into a payload with createSubmitJson and hands that to
 * UploadProjectAsync. The task sends the payload through uploadData off the main thread and marks
 * the record uploaded on a "true" status. It then updates the notification and calls
 * uploadPendingDetails again while records remain and the round did not fail. The service stops
 * itself when nothing is pending, when a record yields no payload, or when handling the reply
 * throws.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UploadOffline extends Service {
    DBManager dbManager;
    /**
     * Counts records picked during this service instance's life; the next record is always the
     * first pending one, not chosen by this count.
     */
    private int position=0;
    private int count;
    private NotificationManager notificationManager;
    private Notification notification;
    private Bitmap notificationLargeIcon;
    /**
     * Set to the pending count before each round, so each record gets its own notification entry.
     * For example, with 3 pending the first round uses ID 3 and the next round, with 2 left, uses
     * ID 2.
     */
    private int notificationID;
    private NotificationCompat.Builder builder;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private int numMessages;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       uploadPendingDetails();
        return super.onStartCommand(intent, flags, startId);
    }

    private void uploadPendingDetails() {
        String parentJSON;

        dbManager=new DBManager(this);
        List<String> pendingProjects=DBManager.helper.getAllProjectsData();
        if(pendingProjects != null && pendingProjects.size() > 0) {
            try {
                // Each pending entry is JSON with the annexure ID under key "0" and the vertical
                // under "1". A missing key goes to the JSONException catch, which prints it
                // without uploading or stopping the service.
                JSONObject jsonObject =new JSONObject(pendingProjects.get(0));
                // Must be set before the task is built, because the task's constructor posts the
                // in-progress notification under this ID.
                notificationID = pendingProjects.size();
                String annexID = jsonObject.getString("0");
                String vertical = jsonObject.getString("1");
                position += 1;


                String details = DBManager.helper.getSPDetails(annexID);
                // Without stored details or a payload for this record, the service stops without
                // trying the remaining records.
                if (details != null) {
                    parentJSON = createSubmitJson(details);
                    if (parentJSON != null) {
                        new UploadProjectAsync(this, annexID, vertical).execute(parentJSON);
                    } else {
                        stopService(new Intent(UploadOffline.this, UploadOffline.class));
                    }

                } else {
                    //-->Stop Service
                    stopService(new Intent(UploadOffline.this, UploadOffline.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            stopService(new Intent(UploadOffline.this, UploadOffline.class));
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @SuppressLint("StaticFieldLeak")
    class UploadProjectAsync extends AsyncTask<String, Void, String> {

        private Context context;
        private String annexID,vertical;
        private boolean isFailed;
        private String parentJSON;
        private String URL;
        private Intent intent;

        public UploadProjectAsync(Context context, String annexID, String vertical) {
            this.context = context;
            this.annexID=annexID;
            this.vertical=vertical;
            buildNotification(context.getString(R.string.app_name),
                    vertical+" project "+"("+annexID+") is uploading on server...");
        }

        @Override
        protected String doInBackground(String... strings) {
            return uploadData(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (s != null) {
                    JSONObject jsonObject = new JSONObject(s);
                    // The reply must be a JSON object whose "status" is "true", ignoring case. A
                    // reply that is not JSON or lacks "status" throws into the catch below, which
                    // stops the service.
                    if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                        // The record counts as uploaded only if the local update also succeeds;
                        // otherwise the round is marked failed even though the server accepted it.
                        if(DBManager.helper.updateProjectDetails(annexID, vertical)){
                            updateNotification("",
                                    annexID+"("+vertical+")"+"successfully uploaded.",true);

                    }else{
                            Toast.makeText(context,"DB SYNC Status Failed",Toast.LENGTH_SHORT).show();
                            isFailed = true;
                        }
                    }else
                    {
                        updateNotification(context.getString(R.string.app_name),
                                annexID+"("+vertical+")"+" : Failed to upload!",false);
                        isFailed = true;
                    }
                } else {
                    updateNotification(context.getString(R.string.app_name),
                            annexID+"("+vertical+")"+" : Failed to upload!",false);
                    // Every reply that leaves the record pending sets isFailed. That stops the
                    // chain, so the same first record is not sent again right away.
                    isFailed = true;
                }
                // The pending list is read again after the update, so the decision uses the state
                // left by updateProjectDetails; a null list counts as empty.
                List<String>fetchList;
                if(DBManager.helper.getAllProjectsData() != null){
                    fetchList=DBManager.helper.getAllProjectsData();
                }
                else
                 {
                    fetchList=new ArrayList<>();
                }
                // The chain continues only while records remain and this round did not fail; an
                // empty list stops the service.
                if (fetchList.size() > 0) {

                    if (!isFailed) {
                        uploadPendingDetails();
                    }
                } else {
                    stopService(new Intent(context, UploadOffline.class));
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),"Something went wrong..!!",Toast.LENGTH_LONG).show();
                e.printStackTrace();
                updateNotification(context.getString(R.string.app_name),
                        annexID+"("+vertical+")"+" : Failed to upload!",false);
                stopService(new Intent(context, UploadOffline.class));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Sends finalJson as the single string parameter jsonData of a SOAP 1.1 call with .NET-style
     * encoding and returns the trimmed reply text. The endpoint comes from the soap.address system
     * property when set, otherwise from the default in the code. Any failure, including a reply
     * that is not a primitive value, returns null, which onPostExecute reports as a failed upload.
     */
    public String uploadData(String finalJson){

        String responseString = null;
        String w_METHOD_NAME = "Insert_AHP_ISSR_Image_JSON";
        String SOAP_ACTION = "http://Pmaymis.gov.in/" + w_METHOD_NAME;
        String NAMESPACE="http://Pmaymis.gov.in/";
        String URL=System.getProperty("soap.address", "https://pmaymis.gov.in/Service_Mobile.asmx");

        SoapObject request = new SoapObject(NAMESPACE, w_METHOD_NAME);

        PropertyInfo pi = new PropertyInfo();
        pi.setName("jsonData");
        pi.setValue(finalJson);
        pi.setType(String.class);
        request.addProperty(pi);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE se = new HttpTransportSE(URL);
        try {
            se.call(SOAP_ACTION, envelope);
            SoapPrimitive soapPrimitive = (SoapPrimitive) envelope.getResponse();
            responseString = soapPrimitive.toString().trim();

        } catch (Exception e) {
            e.printStackTrace();
            responseString=null;
        }

        return responseString;
    }

    /**
     * Posts the in-progress notification with an indeterminate progress bar and a tap action that
     * opens DashBoard, marked as coming from UploadOffline. It also sets notificationLargeIcon and
     * mNotificationManager, which updateNotification relies on, so it must run first.
     */
    private void buildNotification(String title,String text){
        notificationLargeIcon=BitmapFactory.decodeResource(getResources(), R.drawable.pmaylogo);
        Intent intent=new Intent(this,DashBoard.class);
        intent.putExtra("is_From","UploadOffline");
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
         mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_cloud_upload)
                        .setColor(getResources().getColor(R.color.body))
                        .setContentTitle(title)
                        .setLargeIcon(notificationLargeIcon)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                         .setProgress(100, 0, true);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, mBuilder.build());

    }


    /**
     * Replaces the notification under the same notificationID with a full progress bar, colored
     * body on success and banner on failure.
     */
    private void updateNotification(String title,String text,boolean isSuccess){
        int color;
        if(isSuccess) {
            color = getResources().getColor(R.color.body);
        }else
             color = getResources().getColor(R.color.banner);
        Intent intent=new Intent(this,DashBoard.class);
        intent.putExtra("is_From","UploadOffline");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates its extras in place.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
         mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_cloud_upload)
                        .setColor(color)
                        .setContentTitle(title)
                        .setLargeIcon(notificationLargeIcon)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                         .setProgress(100, 100, false);
        mNotificationManager.notify(notificationID, mBuilder.build());

    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        if(useWhiteIcon)        {
            return R.drawable.pmaylogo;
        }
        return R.drawable.pmaylogo;
    }
    /**
     * Builds the payload from a stored details JSON whose values sit under the numbered keys "2"
     * to "12". Each value is copied to a named key while the numbered keys stay in the object, and
     * the user and location codes from the saved session are added. A missing session value is
     * null, and org.json's put removes the key for null, so that key is left out of the payload. A
     * missing numbered key throws, and the method returns null, which makes uploadPendingDetails
     * stop the service.
     */
    private String createSubmitJson(String jsonObj) {
        String result = null;

        try {
            JSONObject jobj = new JSONObject(jsonObj);

            jobj.put("MobileNo", new SessionManager(getApplicationContext()).getSharedPref().getString("_MOBILE_NO", null));
            jobj.put("UserId", new SessionManager(getApplicationContext()).getSharedPref().getString("_USER_ID", null));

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
            jobj.put("State_Code", new SessionManager(getApplicationContext()).getSharedPref().getString("_ST_CODE", null));
            jobj.put("District_Code", new SessionManager(getApplicationContext()).getSharedPref().getString("_DT_CODE", null));
            jobj.put("City_Code", new SessionManager(getApplicationContext()).getSharedPref().getString("_CT_CODE", null));

            result = jobj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
