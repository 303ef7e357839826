/*
 * Stores one row of update details per package in a single SQLite table and offers
 * insert-or-replace, update by package name, read-all and delete-all operations. Each operation
 * opens its own database handle through SQLiteOpenHelper and closes it in a finally block, so
 * callers need no open or close calls. Failures are logged and reported as sentinel returns (-1 or
 * null) instead of being thrown. Rows are read back as maps keyed by column name, built by a
 * private cursor-to-map helper.
 */
package com.samsung.knox.appsupdateagent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.knox.appsupdateagent.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateDBHelper extends SQLiteOpenHelper {

    /**
     * Log tag built from the runtime simple class name and used by every logging call below.
     */
    String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();

    /**
     * Database file name and schema version 1 go to SQLiteOpenHelper; raising the version runs
     * onUpgrade, which empties the table.
     */
    public UpdateDBHelper(Context context) {
        super(context, "knoxkpdatesqlite.db",
                null,
                1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name is NOT NULL UNIQUE, which makes insertWithOnConflict with CONFLICT_REPLACE
        // act as an upsert keyed by package and lets modifyUpdateRecord target one row; versions
        // and size are TEXT while both statuses are INTEGER.
        String query = "CREATE TABLE "
            + "knox_update_table"
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "name TEXT," + "package_name TEXT NOT NULL UNIQUE,"
            + "size TEXT," + "device_version TEXT,"
            + "server_version TEXT," + "server_apk_sign TEXT,"
            + "download_status INTEGER," + "installation_status INTEGER )";
        db.execSQL(query);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops the table and recreates it empty, so stored update
        // records are discarded rather than migrated.
        String query = "DROP TABLE IF EXISTS "
                + "knox_update_table";
        db.execSQL(query);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-recreate path; SQLiteOpenHelper's default onDowngrade
        // would throw instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Inserts a record, replacing any row with the same package_name; CONFLICT_REPLACE deletes the
     * old row and inserts a new one, so a replaced record gets a fresh AUTOINCREMENT id.
     */
    public int insertUpdateRecord(ContentValues updateRecord){
        SQLiteDatabase database = null;
        long val = -1;

        try {
            database = this.getWritableDatabase();
            val = database.insertWithOnConflict(
                    "knox_update_table",
                    null,
                    updateRecord,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.write(TAG, "insertUpdateRecord:Excp: " + e.getMessage());
        } finally {
            if (database != null)
                database.close();
        }
        // The long row id is narrowed to int; the result is -1 both when insertWithOnConflict
        // reports an error and when an exception was caught.
        return (int)val;
    }

    /**
     * Changes only the columns present in updateRecord for the row whose package_name equals
     * pkgName, and returns the number of rows changed: 0 or 1 given the UNIQUE constraint, or -1
     * after an exception.
     */
    public int modifyUpdateRecord(ContentValues updateRecord, String pkgName){
        SQLiteDatabase database = null;
        int val = -1;
        try {
            database = this.getWritableDatabase();
            if (database != null) {
                // pkgName is bound as a ? argument rather than concatenated into the where clause.
                val = database.update("knox_update_table",
                                    updateRecord,
                                    "package_name"+" = ?"
                                    ,new String[] { pkgName });
            }
        } catch (Exception e) {
            Logger.write(TAG, "modifyUpdateRecord:Excp: " + e.getMessage());
        } finally {
            if (database != null)
                database.close();
        }
        return val;
    }

    /**
     * Reads every row into a list of column-name maps; the result is null, not an empty list, both
     * for an empty table and after a failure, so callers must null-check.
     */
    public ArrayList<HashMap<String, Object>> getAllUpdateRecords(){
        ArrayList<HashMap<String, Object>> updateRecordList = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM "+"knox_update_table";
            if(database!=null) {
                cursor = database.rawQuery(selectQuery, null);
                if (cursor != null) {
                    // The list is only allocated once moveToFirst finds a row, which is why an
                    // empty table yields null.
                    if(cursor.moveToFirst()) {
                        updateRecordList = new ArrayList<>();
                        do {
                            updateRecordList.add(makeUpdateRecordsFromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.write(TAG, "getAllUpdateRecords:Excp: " + e.getMessage());
        } finally {
            // The cursor is closed before the database that owns it.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }

        return updateRecordList;
    }

    /**
     * A null where clause deletes every row; the count removed is returned, or -1 after an
     * exception, and the table itself stays.
     */
    public int deleteAllUpdateRecords(){
        SQLiteDatabase database = null;
        int noOfRowsDeleted = -1;
        try {
            database = this.getWritableDatabase();
            if (database != null) {
                 noOfRowsDeleted = database.delete("knox_update_table", null, null);
            }
        } catch (Exception e) {
            Logger.write(TAG, "deleteAllUpdateRecords:Excp: " + e.getMessage());
        } finally {
            if (database != null)
                database.close();
        }
        return noOfRowsDeleted;
    }

    /**
     * Copies the cursor's current row into a map, with ints for id and the two statuses and
     * strings for the other columns. If a lookup throws, the exception is logged and the partly
     * filled map is still returned, so later keys may be missing.
     */
    private HashMap<String, Object> makeUpdateRecordsFromCursor(Cursor cursor){
        HashMap<String, Object> updateRecordsHash = new HashMap<> ();
        try{
            updateRecordsHash.put("id",
                    cursor.getInt(cursor.getColumnIndex("id")));
            updateRecordsHash.put("name",
                    cursor.getString(cursor.getColumnIndex("name")));
            updateRecordsHash.put("package_name",
                    cursor.getString(cursor.getColumnIndex("package_name")));
            updateRecordsHash.put("size",
                    cursor.getString(cursor.getColumnIndex("size")));
            updateRecordsHash.put("device_version",
                    cursor.getString(cursor.getColumnIndex("device_version")));
            updateRecordsHash.put("server_version",
                    cursor.getString(cursor.getColumnIndex("server_version")));
            updateRecordsHash.put("server_apk_sign",
                    cursor.getString(cursor.getColumnIndex("server_apk_sign")));
            updateRecordsHash.put("download_status",
                    cursor.getInt(cursor.getColumnIndex("download_status")));
            updateRecordsHash.put("installation_status",
                    cursor.getInt(cursor.getColumnIndex("installation_status")));
        } catch (Exception e) {
            Logger.write(TAG, "makeUpdateRecordsFromCursor:Excp: " + e.getMessage());
        }
        return updateRecordsHash;
    }

}
