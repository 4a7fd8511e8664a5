/*
 * Covers DisplayData over the pending captures: the empty state, the list, deleting with
 * confirmation and a manual upload per row. pendingIds reads the annexure id from column 0 of each
 * pending row, so a test can state what is left after each action.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved captures, deleting one, and uploading one by hand. */
public class SavedDataJobsTest extends AppTest {

    DisplayData list;

    DDataAdapter.MyViewHolder row(int position) {
        // A new DisplayData every time, so the list shows the table as it is now; idle then lets
        // the rows lay out.
        list = Robolectric.buildActivity(DisplayData.class).setup().get();
        idle();
        return (DDataAdapter.MyViewHolder) list.dashboardRV.findViewHolderForAdapterPosition(position);
    }

    static String pendingIds() throws Exception {
        List<String> pending = DBManager.helper.getAllProjectsData();
        StringBuilder ids = new StringBuilder();
        // A null list, meaning nothing is pending, gives an empty string.
        for (int i = 0; pending != null && i < pending.size(); i++) {
            ids.append(new JSONObject(pending.get(i)).getString("0")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void listsTheCapturesOrNoPending() throws Exception {
        // DBManager is built before the screen opens, with no captures saved.
        new DBManager(app);
        list = Robolectric.buildActivity(DisplayData.class).setup().get();
        assertEquals(View.GONE, list.dashboardRV.getVisibility());
        assertEquals(app.getString(R.string.no_pending), list.statusTxt.getText().toString());

        savedCaptures(app, "ANX-0951", "AHP", "Gomti Nagar AHP Towers", "ANX-0901", "ISSR", "Jankipuram ISSR Phase I");
        DDataAdapter.MyViewHolder first = row(0);
        assertEquals(View.VISIBLE, list.dashboardRV.getVisibility());
        assertEquals(2, list.dashboardRV.getAdapter().getItemCount());
        // ANX-0951 was saved first, yet ANX-0901 is at position 0.
        assertEquals("ANX-0901 Jankipuram ISSR Phase I ISSR", first.projectIdTxt.getText() + " " + first.project_name.getText()
                + " " + first.verticalTxt.getText());
        list.onBackPressed();
        assertEquals("DisplayData", started(DashBoard.class).getIntent().getStringExtra("is_From"));
    }

    @Test
    public void deleteWithYesClearsTheRow() throws Exception {
        savedCaptures(app, "ANX-0951", "AHP", "Gomti Nagar AHP Towers", "ANX-0901", "ISSR", "Jankipuram ISSR Phase I");
        DDataAdapter.MyViewHolder second = row(1);
        second.deleteBtn.performClick();
        // NEGATIVE must keep both rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("ANX-0901 ANX-0951", pendingIds());
        second.deleteBtn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ANX-0901", pendingIds());
        // A confirmed delete starts a new DisplayData and finishes the old one.
        started(DisplayData.class);
        assertTrue(list.isFinishing());
    }

    @Test
    public void uploadClearsAnAcceptedRowAndKeepsARefusedOne() throws Exception {
        storeSession();
        savedCaptures(app, "ANX-0901", "ISSR", "Jankipuram ISSR Phase I", "ANX-9999", "AHP", "Unknown To The Service");
        // Position 1 is ANX-9999, which the service refuses; its row stays pending, and the toast
        // reports the failure.
        row(1).uploadBtn.performClick();
        idle();
        assertEquals("Failed While Uploading", ShadowToast.getTextOfLatestToast());
        assertEquals("ANX-0901 ANX-9999", pendingIds());

        // The list is rebuilt, and position 0 is ANX-0901, which the service accepts and the table
        // then clears.
        row(0).uploadBtn.performClick();
        idle();
        assertEquals("Project ANX-0901 uploaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("ANX-9999", pendingIds());
        started(DisplayData.class);
    }
}
