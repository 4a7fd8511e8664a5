/*
 * Loads one vertical's project names from DBManager into a spinner and shows the picked project's
 * details; this also fills projectID. The camera button's thumbnail arrives through
 * onActivityResult, which also stamps imgCapDate and reads the last GPS fix into location.
 * saveData refuses to run without a photo or a location. It then packs both, with projectID and
 * the vertical, into a JSON string for saveImageData. The fields carry state between these
 * callbacks, so the steps must run in order: select, capture, save.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capture screen for one component ("selectedProject", ISSR or AHP). The officer picks one of its
 * stored projects, takes its photo with the camera, and saves the photo with the GPS position and
 * the time into that project's row.
 */
public class ProjectInfo extends AppCompatActivity {

    /**
     * onActivityResult matches this code to tell the camera's reply apart from any other result.
     */
    private static final int CAMERA_REQUEST_CODE = 1888;

    Spinner projectSpinner;
    TextView projectDetailsTxt;
    ImageView capturedImg;
    Button captureBtn, saveBtn;
    DBManager dbManager;
    /**
     * projectID is set only by showProjectDetails, and imgCapDate only by an accepted camera
     * result; both stay null until then.
     */
    String selectedProject, projectID, imgCapDate;
    Bitmap capturedImage;
    /**
     * Set only on a camera result. It stays null when no GPS fix is cached, and saveData then
     * refuses to save.
     */
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_info);

        initViews();

        dbManager = new DBManager(ProjectInfo.this);
        selectedProject = getIntent().getStringExtra("selectedProject");

        // A null list from the helper is replaced by an empty one, so the adapter still gets a
        // list and the spinner simply shows nothing.
        List<String> projectNames = dbManager.helper.getProjectNames(selectedProject);
        if (projectNames == null) {
            projectNames = new ArrayList<String>();
        }
        projectSpinner.setAdapter(new ArrayAdapter<String>(ProjectInfo.this, android.R.layout.simple_spinner_dropdown_item, projectNames));
        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected name is looked up again in the database, so the details always come
                // from the stored row.
                showProjectDetails((String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output file is given, so the camera returns only a small Bitmap in the
                // result's "data" extra.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
    }

    private void initViews() {
        projectSpinner = findViewById(R.id.projectSpinner);
        projectDetailsTxt = findViewById(R.id.projectDetailsTxt);
        capturedImg = findViewById(R.id.capturedImg);
        captureBtn = findViewById(R.id.captureBtn);
        saveBtn = findViewById(R.id.saveBtn);
    }

    /**
     * Shows the first matching row's six values: annex id, project name, sanction date, houses
     * sanctioned, grounded, completed. The annex id is the row that a save updates.
     */
    private void showProjectDetails(String projectName) {
        List<String> details = dbManager.helper.getProjectDetails(projectName);
        // With null or fewer than six values nothing changes, and projectID keeps whatever the
        // last complete lookup set.
        if (details != null && details.size() >= 6) {
            projectID = details.get(0);
            projectDetailsTxt.setText("Annexure ID: " + details.get(0)
                    + "\nProject Name: " + details.get(1)
                    + "\nSanction Date: " + details.get(2)
                    + "\nHouses Sanctioned: " + details.get(3)
                    + "\nHouses Grounded: " + details.get(4)
                    + "\nHouses Completed: " + details.get(5));
        }
    }

    /**
     * The camera's thumbnail comes back in the "data" extra. The time and the last known GPS fix
     * are taken with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, other request codes and results without extras are ignored; any
        // earlier photo, date and fix stay in place.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            capturedImage = (Bitmap) data.getExtras().get("data");
            capturedImg.setImageBitmap(capturedImage);
            // Day first, 24-hour clock, to the second. This is the shape CaptureJobTest's pattern
            // checks.
            imgCapDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Only the GPS provider's cached fix is read and no new fix is requested. Without
                // the location permission the SecurityException is caught, and location keeps its
                // previous value.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveData() {
        // The photo is checked before the location, so with neither the user sees only the photo
        // message.
        if (capturedImage == null) {
            Toast.makeText(getApplicationContext(), "Please capture the project's photo", Toast.LENGTH_LONG).show();
            return;
        }
        if (location == null) {
            Toast.makeText(getApplicationContext(), "GPS location not found", Toast.LENGTH_LONG).show();
            return;
        }
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // The thumbnail is compressed to JPEG at quality 90. The bytes are then Base64 encoded
        // with DEFAULT flags, which insert line breaks, into imgData.
        capturedImage.compress(Bitmap.CompressFormat.JPEG, 90, imageStream);
        JSONObject imgDetails = new JSONObject();
        try {
            // Coordinates are stored as strings, not numbers; for example, 26.8467 becomes
            // "26.8467".
            imgDetails.put("lat", String.valueOf(location.getLatitude()));
            imgDetails.put("long", String.valueOf(location.getLongitude()));
            imgDetails.put("imgData", Base64.encodeToString(imageStream.toByteArray(), Base64.DEFAULT));
            imgDetails.put("imgCapDate", imgCapDate);
            // projectID ties the capture to the annex row that saveImageData updates. The vertical
            // tells apart ISSR and AHP rows that share an id, as RulesTest checks.
            imgDetails.put("projectID", projectID);
            imgDetails.put("vertical", selectedProject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On success, onBackPressed returns to a fresh DashBoard and finishes this screen. On
        // failure the screen stays open with its photo and fix, ready for another try.
        if (dbManager.helper.saveImageData(imgDetails.toString())) {
            Toast.makeText(getApplicationContext(), "Data saved successfully", Toast.LENGTH_LONG).show();
            onBackPressed();
        } else {
            Toast.makeText(getApplicationContext(), "error while saving data", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back starts DashBoard again with is_From "ProjectInfo", since the dashboard finished itself
     * when it opened this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashBoard.class);
        intent.putExtra("is_From", "ProjectInfo");
        startActivity(intent);
        finish();
    }
}
