/*
 * Shows each saved project image row as a card in a RecyclerView and lets the user delete or
 * upload it. Each list item is a JSON string in the shape built by DBManager's getAllProjectsData.
 * Binding reads the item's positional keys, decodes the Base64 image and attaches both button
 * handlers. Delete clears the image fields through the shared helper and relaunches DisplayData,
 * while upload checks connectivity, fetches the full row by annexure ID and hands it to
 * UserSubmitTask.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

public class DDataAdapter extends RecyclerView.Adapter<DDataAdapter.MyViewHolder> {
    private Context context;
    private DBManager dbManager;
    private SessionManager sessionManager;
    private List<String> projectList;

    /**
     * The list is stored as passed and must not be null, since getItemCount reads its size.
     */
    public DDataAdapter(Context context, DBManager dbManager, List<String> projectList) {
        this.context = context;
        this.dbManager = dbManager;
        this.projectList = projectList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView containerCard;
        public TextView projectIdTxt, verticalTxt, cityTxt, project_name;
        Button uploadBtn, deleteBtn;
        ImageView imgData;


        public MyViewHolder(View view) {
            super(view);
            containerCard = view.findViewById(R.id.container_card);
            projectIdTxt = view.findViewById(R.id.project_id_txt);
            verticalTxt = view.findViewById(R.id.date_txt);
            cityTxt = view.findViewById(R.id.time_txt);
            project_name = view.findViewById(R.id.project_name);
            uploadBtn = view.findViewById(R.id.upload_btn);
            deleteBtn = view.findViewById(R.id.delete_btn);
            imgData = view.findViewById(R.id.imgData);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_item, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // Keys "0" to "4" follow the column order selected by getAllProjectsData. Any
            // exception here, such as a missing key or bad Base64, is printed and leaves the rest
            // of this row unbound, including its button listeners.
            final JSONObject res = new JSONObject(projectList.get(position));
            final String projectAnnexID = res.getString("0");  //annexe_id
            final String vertical = res.getString("1");
            holder.projectIdTxt.setText(projectAnnexID);
            holder.project_name.setText(res.getString("3"));
            // The layout's date and time views show the vertical and the city.
            holder.verticalTxt.setText(vertical);
            holder.cityTxt.setText(res.getString("2"));
            // If the decoded bytes are not a readable image, decodeByteArray returns null and the
            // view shows no bitmap.
            byte[] decodedString = Base64.decode(res.getString("4"), Base64.DEFAULT);  //imgData
            holder.imgData.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));

            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage("Are you sure to delete this route?");
                    alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the image fields takes the row out of getAllProjectsData's
                            // result. The list is then rebuilt by starting DisplayData with an
                            // is_From marker and finishing the current screen, which requires
                            // context to be an Activity.
                            boolean isUpdated = dbManager.helper.updateProjectDetails(projectAnnexID,vertical);
                            if (isUpdated) {
                                dialog.dismiss();
                                Intent displayDataIntent = new Intent(context, DisplayData.class);
                                displayDataIntent.putExtra("is_From", "DDataAdapter");
                                context.startActivity(displayDataIntent);
                                ((Activity) context).finish();
                            }
                        }
                    });

                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            holder.uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectionDetector connectionDetector = new ConnectionDetector(context);
                    if (connectionDetector.isConnectingToInternet()) {
                        // The lookup uses the annexure ID only, while the task also receives that
                        // ID and the vertical. A null result here means the lookup threw.
                        String spDetails = dbManager.helper.getSPDetails(projectAnnexID);
                        if (spDetails != null) {
                            new UserSubmitTask(context, dbManager, projectAnnexID, vertical).execute(spDetails);
                        } else
                            Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();

                    } else
                        Toast.makeText(context, "Check your Network Connection.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return projectList.size();
    }

}
