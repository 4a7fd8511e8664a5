/*
 * Lists every project stored in the local database in a vertical RecyclerView, or shows an image
 * and a "no pending" message when nothing is stored. Back returns to DashBoard marked as coming
 * from here, so the dashboard does not download and replace the data again.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DisplayData extends AppCompatActivity{

    ImageView statusIMG;
    TextView statusTxt;
    RecyclerView dashboardRV;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_data);

        initViews();

        dbManager = new DBManager(getApplicationContext());

        dashboardRV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        dashboardRV.setItemAnimator(new DefaultItemAnimator());
        List<String> projectList = dbManager.helper.getAllProjectsData();
        // A null list and an empty list both lead to the empty state. The list and the status
        // views are switched so that only one of them is visible.
        if (projectList != null && projectList.size() > 0) {
            statusIMG.setVisibility(View.GONE);
            statusTxt.setVisibility(View.GONE);
            dashboardRV.setVisibility(View.VISIBLE);
            // The adapter also gets the DBManager, not just the list, so it can reach the database
            // itself.
            dashboardRV.setAdapter(new DDataAdapter(DisplayData.this, dbManager, projectList));
        }else{
            dashboardRV.setVisibility(View.GONE);
            statusIMG.setVisibility(View.VISIBLE);
            statusTxt.setText(getString(R.string.no_pending));
            statusTxt.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DashBoard.class);
        // Any value other than "Login1" stops DashBoard from clearing and reloading the project
        // table.
        intent.putExtra("is_From","DisplayData");
        startActivity(intent);
        finish();
    }

    private void initViews() {
        statusIMG = findViewById(R.id.status_img);
        statusTxt = findViewById(R.id.status_txt);
        dashboardRV = findViewById(R.id.dashboard_recycler_view);
    }
}
