/*
 * Keeps a local SQLite table of housing projects loaded from a JSON array, and lets the user
 * attach a captured image with its coordinates and capture date to one project and later clear it.
 * Constructing DBManager creates the inner DBHelper, stores it in the static helper field and
 * opens a writable database; callers then reach every query through that helper. Rows enter
 * through saveProjectDetails with empty image fields, and saveImageData fills those fields for one
 * annexure ID and vertical. getAllProjectsData lists only rows whose image fields are filled, and
 * updateProjectDetails empties them again so the row drops out of that list. Each helper method
 * opens its own database handle and closes it before returning.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {

    // Globally declared variables
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "TEST_PM_AWAS_YOJANA_APP";
    /**
     * Static, so each new DBManager replaces the helper that every caller, including the adapter
     * through dbManager.helper, reaches.
     */
    public static DBHelper helper;
    public static final String TABLE_SAMPLE = "SAMPLE_DATA";

    // Table columns
    public static final String KEY_ID = "_ID";
    /**
     * The CREATE TABLE below declares columns in this order, so positional cursor reads use _ID=0,
     * CITY_NAME=1, ANNEXE_ID=2, PROJECT_NAME=3, PROJECT_VERTICAL=4, and so on up to IMG_DATA=12.
     */
    public static final String KEY_CITY_NAME = "CITY_NAME";
    public static final String KEY_ANNEX_ID = "ANNEXE_ID";
    public static final String KEY_PROJECT_NAME = "PROJECT_NAME";
    public static final String KEY_PROJECT_VERTICAL = "PROJECT_VERTICAL";
    public static final String KEY_PS_DATE = "SANCTIONED_DATE";
    public static final String KEY_NO_H_SAN = "NO_SANCTIONED";
    public static final String KEY_H_GROUNDED = "H_GROUNDED";
    public static final String KEY_H_COMPLETED = "H_COMPLETED";
    /**
     * These four image fields start as empty strings and are filled only by saveImageData. The
     * non-empty filter in getAllProjectsData relies on them being '' rather than NULL, because a
     * NULL compared with != matches nothing. IMG_DATA holds the image as Base64 text.
     */
    public static final String KEY_LAT = "IMG_LATITUDE";
    public static final String KEY_LONG = "IMG_LONGITUDE";
    public static final String KEY_IMG_CAP_DATE = "IMG_CAP_DATE";
    public static final String KEY_IMG_DATA = "IMG_DATA";

    /**
     * Opened writable by the constructor; the helper methods do not use this field and open their
     * own handle.
     */
    static SQLiteDatabase db;

    private Context context;

    /**
     * Constructor
     *
     * @param context
     */
    public DBManager(Context context) {
        this.context = context;
        // The static helper is replaced before the database is opened, so on first run onCreate
        // builds the table inside getWritableDatabase.
        helper = new DBHelper(context);

        // open the database
        db = helper.getWritableDatabase();
    }

    /**
     * DataBase Helper Class
     *
     */
    public class DBHelper extends SQLiteOpenHelper {

        // Creating table query
        public final String SAMPLE_TABLE_QUERY = "CREATE TABLE " + TABLE_SAMPLE +
                " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_CITY_NAME + " TEXT, " +
                KEY_ANNEX_ID + " TEXT, " +
                KEY_PROJECT_NAME + " TEXT, " +
                KEY_PROJECT_VERTICAL + " TEXT, " +
                KEY_PS_DATE + " TEXT, " +
                KEY_NO_H_SAN + " TEXT, " +
                KEY_H_GROUNDED + " TEXT, " +
                KEY_H_COMPLETED + " TEXT, " +
                KEY_LAT + " TEXT, " +
                KEY_LONG + " TEXT, " +
                KEY_IMG_CAP_DATE + " TEXT, " +
                KEY_IMG_DATA + " TEXT );";

        /**
         * Constructor
         *
         * @param context Context
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Tables creating method
         *
         * @param db SQLiteDatabase
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SAMPLE_TABLE_QUERY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades keep no data: an old version of any number is replaced by an empty table
            // built from SAMPLE_TABLE_QUERY.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAMPLE);
            onCreate(db);
        }

        /**
         * Parses res as a JSON array of project objects and inserts one row per element, mapping
         * keys such as NameofCity and AnnexureID to columns and setting the image fields to empty
         * strings. Returns true when the loop finishes without an exception. An empty array
         * inserts nothing and still returns true. A missing key makes getString throw, so the
         * method returns false, but rows inserted for earlier elements stay in the table because
         * no transaction wraps the loop.
         */
        public boolean saveProjectDetails(String res) {
            SQLiteDatabase db = null;
            boolean isDataSaved = false;
            try {
                JSONArray resPrjctArray = new JSONArray(res);
                for (int i = 0; i < resPrjctArray.length(); i++) {
                    db = this.getWritableDatabase();
                    ContentValues dataToInsert = new ContentValues();
                    // Each element is read as a string and parsed again, so every element must be
                    // a JSON object.
                    JSONObject object = new JSONObject(resPrjctArray.getString(i));
                    dataToInsert.put(KEY_CITY_NAME, object.getString("NameofCity"));
                    dataToInsert.put(KEY_PROJECT_NAME, object.getString("ProjectName"));
                    dataToInsert.put(KEY_PROJECT_VERTICAL, object.getString("ProjectVertical"));
                    dataToInsert.put(KEY_PS_DATE, object.getString("ProjectSanctionDate"));
                    dataToInsert.put(KEY_NO_H_SAN, object.getString("NumberofHousesSanctioned"));
                    dataToInsert.put(KEY_H_GROUNDED, object.getString("HouseGrounded"));
                    dataToInsert.put(KEY_H_COMPLETED, object.getString("HouseCompleted"));
                    dataToInsert.put(KEY_ANNEX_ID, object.getString("AnnexureID"));
                    dataToInsert.put(KEY_LAT, "");
                    dataToInsert.put(KEY_LONG, "");
                    dataToInsert.put(KEY_IMG_DATA, "");
                    dataToInsert.put(KEY_IMG_CAP_DATE, "");
                    db.insert(TABLE_SAMPLE, null, dataToInsert);
                }
                isDataSaved = true;
            } catch (Exception e) {
                e.printStackTrace();
                isDataSaved = false;
            } finally {
                if (db != null)
                    db.close();
            }

            return isDataSaved;
        }


        /**
         * Returns the project name of every row in table order. The result is an empty list when
         * the table is empty and null if the query throws.
         */
        public List<String> getProjectNames() {
            SQLiteDatabase db = null;
            try {
                Cursor cursor = null;
                List<String> projectNamesList = null;
                try {
                    db = this.getReadableDatabase();
                    String strSQL = "select " + KEY_PROJECT_NAME + " from " + TABLE_SAMPLE;
                    cursor = db.rawQuery(strSQL, null);
                    projectNamesList = new ArrayList<String>();
                    if (cursor.moveToFirst()) {
                        do {
                            projectNamesList.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    projectNamesList = null;
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                    assert db != null;
                    db.close();
                }

                return projectNamesList;

            } finally {
                if (db != null)
                    db.close();
            }

        }


        /**
         * Works like getProjectNames() but keeps only rows whose vertical equals projectVertical,
         * bound as a query argument. String.valueOf turns a null argument into the text "null",
         * which then matches only that literal value.
         */
        public List<String> getProjectNames(String projectVertical) {
            SQLiteDatabase db = null;
            try {
                Cursor cursor = null;
                List<String> projectNamesList = null;
                try {
                    db = this.getReadableDatabase();
                    String strSQL = "select " + KEY_PROJECT_NAME + " from " + TABLE_SAMPLE + " where " + KEY_PROJECT_VERTICAL + " = ?";
                    cursor = db.rawQuery(strSQL, new String[]{String.valueOf(projectVertical)});
                    projectNamesList = new ArrayList<String>();
                    if (cursor.moveToFirst()) {
                        do {
                            projectNamesList.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    projectNamesList = null;
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                    assert db != null;
                    db.close();
                }

                return projectNamesList;

            } finally {
                if (db != null)
                    db.close();
            }

        }

        /**
         * Returns a flat list holding six values per row whose project name matches, read by
         * position in the table's column order. For example, two rows with the same name give
         * twelve entries, with the second row's six following the first's. The result is an empty
         * list when nothing matches and null on an exception.
         */
        public List<String> getProjectDetails(String projectName) {
            SQLiteDatabase db = null;
            try {
                Cursor cursor = null;
                List<String> projectDetailsList = null;
                try {
                    db = this.getReadableDatabase();
                    String strSQL = "select * from " + TABLE_SAMPLE + " where " + KEY_PROJECT_NAME + " = ?";
                    cursor = db.rawQuery(strSQL, new String[]{String.valueOf(projectName)});
                    projectDetailsList = new ArrayList<String>();
                    if (cursor.moveToFirst()) {
                        do {
                            projectDetailsList.add(cursor.getString(2)); //annexe id
                            projectDetailsList.add(cursor.getString(3)); //projectname
                            projectDetailsList.add(cursor.getString(5)); //ps date
                            projectDetailsList.add(cursor.getString(6)); //houses sanctioned
                            projectDetailsList.add(cursor.getString(7)); //h grounded
                            projectDetailsList.add(cursor.getString(8)); //h completed
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    projectDetailsList = null;
                } finally {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                    assert db != null;
                    db.close();
                }

                return projectDetailsList;

            } finally {
                if (db != null)
                    db.close();
            }
        }


        /**
         * Drops and recreates the table, removing every project and image row.
         */
        public void deleteCreateProjectTable() {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAMPLE);
            db.execSQL(SAMPLE_TABLE_QUERY);
            db.close();
        }


        /**
         * Lists the rows ready to show: those whose latitude, longitude and image data are all
         * non-empty, sorted by annexure ID. Each row becomes a JSON string keyed by position in
         * the selected columns: "0" annexure ID, "1" vertical, "2" city, "3" project name and "4"
         * image data, which are the keys DDataAdapter reads. Returns null, not an empty list, when
         * no row qualifies or the query fails.
         */
        List<String> getAllProjectsData() {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<String> projectDataList = null;
            try {
                db = this.getReadableDatabase();
                cursor = db.query(TABLE_SAMPLE, new String[]{KEY_ANNEX_ID, KEY_PROJECT_VERTICAL, KEY_CITY_NAME, KEY_PROJECT_NAME, KEY_IMG_DATA},
                        KEY_LAT + " !=? and " + KEY_LONG + "!=? and " + KEY_IMG_DATA + " !=?", new String[]{"", "", ""}, null, null, KEY_ANNEX_ID);
                if (cursor.moveToFirst()) {
                    projectDataList = new ArrayList<String>();
                    do {
                        JSONObject project = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++)
                            project.put("" + i, cursor.getString(i));
                        projectDataList.add(project.toString());
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                projectDataList = null;
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null)
                    db.close();
            }
            return projectDataList;
        }


        /**
         * Expects a JSON object with lat, long, imgData, imgCapDate, projectID and vertical. It
         * writes the first four into the row whose annexure ID equals projectID and whose vertical
         * equals vertical. Returns true only when exactly one row changed; zero matches return
         * false, and so do two rows sharing both keys, even though both are updated. Only
         * JSONException is caught, so other exceptions from the update propagate after the finally
         * block closes the database.
         */
        boolean saveImageData(String dbImgData) {
            SQLiteDatabase db = null;
            try {
                boolean isSaved = false;
                JSONObject dbImgDetails = new JSONObject(dbImgData);
                db = this.getWritableDatabase();
                ContentValues dataToInsert = new ContentValues();
                dataToInsert.put(KEY_LAT, dbImgDetails.getString("lat"));
                dataToInsert.put(KEY_LONG, dbImgDetails.getString("long"));
                dataToInsert.put(KEY_IMG_DATA, dbImgDetails.getString("imgData"));
                dataToInsert.put(KEY_IMG_CAP_DATE, dbImgDetails.getString("imgCapDate"));
                int res = db.update(TABLE_SAMPLE, dataToInsert, KEY_ANNEX_ID + " =? and " + KEY_PROJECT_VERTICAL + "=?", new String[]{dbImgDetails.getString("projectID"), dbImgDetails.getString("vertical")});
                if (res == 1) {
                    isSaved = true;
                }
                return isSaved;
            }catch(JSONException e){
                e.printStackTrace();
                return false;
            }
            finally {
                if (db != null)
                    db.close();
            }
        }

        /**
         * Resets the four image fields to empty strings for the row that matches both annexure ID
         * and vertical. This removes the row from getAllProjectsData's result but keeps its
         * project data. Returns true only when exactly one row changed.
         */
        boolean updateProjectDetails(String strAnnexID, String vertical) {
            boolean isUpdated = false;
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                ContentValues imageData = new ContentValues();
                imageData.put(KEY_LAT, "");
                imageData.put(KEY_LONG, "");
                imageData.put(KEY_IMG_DATA, "");
                imageData.put(KEY_IMG_CAP_DATE, "");
                if (db.update(TABLE_SAMPLE, imageData, KEY_ANNEX_ID + " =? and " + KEY_PROJECT_VERTICAL + "=?", new String[]{strAnnexID, vertical}) == 1) {
                    isUpdated = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                isUpdated = false;
            } finally {
                if (db != null)
                    db.close();
            }
            return isUpdated;
        }

        /**
         * Returns every column of the rows with the given annexure ID as one JSON object keyed "0"
         * to "12" in table column order. The vertical is not part of the filter, so when several
         * rows share the ID, each later row overwrites the same keys and the result holds the last
         * row's values. No match gives "{}"; null comes only from an exception.
         */
        String getSPDetails(String projectAnnexID) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            String res = null;
            try {
                db = this.getReadableDatabase();
                cursor = db.query(TABLE_SAMPLE, new String[]{"*"}, KEY_ANNEX_ID + " =? ",
                        new String[]{projectAnnexID}, null, null, null);
                JSONObject resData = new JSONObject();
                if (cursor.moveToFirst()) {
                    do {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            resData.put("" + i, cursor.getString(i));
                        }
                    } while (cursor.moveToNext());
                }
                res = resData.toString();
            } catch (Exception e) {
                e.printStackTrace();
                res = null;
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
                if (db != null)
                    db.close();
            }
            return res;
        }

    }
}
