/*
 * Checks DBManager's project table and SessionManager's parsing of the login details directly,
 * without opening screens.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the app rests on: the project table and the stored location details. */
public class RulesTest extends AppTest {

    @Test
    public void projectRowsNeedEveryKeyAndCaptureTheirOwnVerticalOnly() throws Exception {
        DBManager.DBHelper helper = new DBManager(app).helper;
        // A project without AnnexureID is refused, and so is text that is not a JSON array.
        assertFalse(helper.saveProjectDetails("[{\"NameofCity\":\"Lucknow\",\"ProjectName\":\"No Annexure\","
                + "\"ProjectVertical\":\"AHP\",\"ProjectSanctionDate\":\"\",\"NumberofHousesSanctioned\":\"1\","
                + "\"HouseGrounded\":\"1\",\"HouseCompleted\":\"1\"}]"));
        assertFalse(helper.saveProjectDetails("not a reply"));
        // The same id under two verticals makes two rows, and neither is pending until an image is
        // saved into it.
        assertTrue(helper.saveProjectDetails("[" + project("ANX-1", "ISSR", "One") + "," + project("ANX-1", "AHP", "One") + "]"));
        assertNull(helper.getAllProjectsData());
        // saveImageData only updates a row that exists; ANX-2 has none, so it fails. The pending
        // row's column 1 holds its vertical.
        assertTrue(helper.saveImageData(capture("ANX-1", "AHP")));
        assertFalse(helper.saveImageData(capture("ANX-2", "AHP")));
        assertEquals("AHP", new JSONObject(helper.getAllProjectsData().get(0)).getString("1"));
        assertEquals(1, helper.getAllProjectsData().size());

        // Clearing ANX-1 under ISSR leaves the AHP capture pending; only naming AHP clears it, and
        // an unknown id returns false.
        assertTrue(helper.updateProjectDetails("ANX-1", "ISSR"));
        assertEquals(1, helper.getAllProjectsData().size());
        assertTrue(helper.updateProjectDetails("ANX-1", "AHP"));
        assertNull(helper.getAllProjectsData());
        assertFalse(helper.updateProjectDetails("ANX-2", "AHP"));
    }

    @Test
    public void aMalformedLoginDetailsReplyKeepsTheStoredDetails() {
        storeSession();
        SessionManager sessionManager = new SessionManager(app);
        // An empty array, an empty object and an entry with only state and district codes must
        // each leave the stored details unchanged.
        for (String reply : new String[]{"[]", "{}", "[\"{\\\"State_Code\\\":\\\"27\\\",\\\"District_Code\\\":\\\"521\\\"}\"]"}) {
            sessionManager.saveUserDetails(reply);
        }
        assertEquals("09 Lucknow", prefs().getString(SessionManager.KEY_ST_CODE, null) + " " + prefs().getString(SessionManager.KEY_CITY, null));
    }
}
