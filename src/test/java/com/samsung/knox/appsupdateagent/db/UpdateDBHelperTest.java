/*
 * Tests UpdateDBHelper on the Robolectric application's database: replacing rows per package,
 * changing one package's row, reading rows back and deleting all of them.
 */
package com.samsung.knox.appsupdateagent.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateDBHelperTest {
    private final UpdateDBHelper mDb = new UpdateDBHelper(RuntimeEnvironment.getApplication());

    private static ContentValues row(String pkg, String version) {
        ContentValues cv = new ContentValues();
        cv.put("package_name", pkg);
        cv.put("server_version", version);
        cv.put("download_status", 0);
        return cv;
    }

    @Test
    public void recordsAreReplacedPerPackageModifiedAndDeleted() {
        // An empty table reads as null, not as an empty list.
        assertNull(mDb.getAllUpdateRecords());
        mDb.insertUpdateRecord(row("a", "1"));
        mDb.insertUpdateRecord(row("b", "1"));
        // A second insert for package a replaces its row, so two rows remain and a's
        // server_version is 2.
        mDb.insertUpdateRecord(row("a", "2"));
        assertEquals(2, mDb.getAllUpdateRecords().size());

        ContentValues downloaded = new ContentValues();
        downloaded.put("download_status", 1);
        // modifyUpdateRecord returns the number of changed rows: 1 for a, 0 for unknown c.
        assertEquals(1, mDb.modifyUpdateRecord(downloaded, "a"));
        assertEquals(0, mDb.modifyUpdateRecord(downloaded, "c"));
        for (java.util.HashMap<String, Object> record : mDb.getAllUpdateRecords()) {
            boolean a = "a".equals(record.get("package_name"));
            assertEquals(a ? "2" : "1", record.get("server_version"));
            // a alone has download_status 1, and b keeps the 0 it was inserted with.
            assertEquals(a ? 1 : 0, record.get("download_status"));
        }

        // deleteAllUpdateRecords returns the 2 rows it removed, and the table reads null again.
        assertEquals(2, mDb.deleteAllUpdateRecords());
        assertNull(mDb.getAllUpdateRecords());
    }
}
