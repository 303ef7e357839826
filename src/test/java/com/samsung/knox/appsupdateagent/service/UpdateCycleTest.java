/*
 * Tests one update cycle from the START broadcast up to the point of asking the user. It covers
 * the wipe on a build change, the early stops (every container locked, a newer agent build), the
 * update check and its error path, and what is recorded for download. Results are read from the
 * requests the fake server received, the update records, the saved state and the notifications.
 */
package com.samsung.knox.appsupdateagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ContentValues;
import android.content.pm.PersonaState;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateCycleTest extends AgentTest {

    /**
     * Lists each update record as "package=value" for the column; when getAllUpdateRecords gives
     * null it returns an empty list.
     */
    private List<String> rows(String column) {
        List<String> values = new ArrayList<>();
        ArrayList<HashMap<String, Object>> rows = new UpdateDBHelper(os.app).getAllUpdateRecords();
        if (rows != null)
            for (HashMap<String, Object> row : rows)
                values.add(row.get("package_name") + "=" + row.get(column));
        return values;
    }

    @Test
    public void fotaWipesRecordsAndFilesAndRecordsBuild() throws Exception {
        os.server.reset();
        // A build name that differs from the current one makes checkFOTA true; state 1 is saved
        // here to show that the wipe overrides it.
        prefs().edit().putString("BUILD_VERSION_NAME", "old build").putInt("UPDATE_CURRENT_STATE", 1).commit();
        ContentValues row = new ContentValues();
        row.put("package_name", OWNER_PKG);
        new UpdateDBHelper(os.app).insertUpdateRecord(row);
        File apk = new File(os.app.getFilesDir(), OWNER_PKG + ".apk");
        assertTrue(apk.createNewFile());

        start();
        assertFalse(apk.exists());
        assertNull(new UpdateDBHelper(os.app).getAllUpdateRecords());
        assertEquals(Utils.VERSION_NAME, prefs().getString("BUILD_VERSION_NAME", null));
        // After the wipe the state is idle, so a full cycle runs, including the agent's own update
        // check.
        assertTrue("the reset idle state runs a cycle", asked().contains("appId=" + AGENT));
    }

    @Test
    public void allContainersLockedStopsWithoutAsking() {
        // Container 100 is the only container here; once it is super-locked nothing is asked and
        // the service stops.
        os.device.personas.addPersona(100, PersonaState.SUPER_LOCKED);
        start();
        assertEquals("", asked());
        assertNull(os.service());
    }

    @Test
    public void newerSelfBuildStopsTheCycle() {
        // The agent's own newer build ends the cycle before any other package is checked and
        // before any notification.
        os.server.offer(AGENT, 1201001);
        start();
        assertFalse(asked().contains(OWNER_PKG));
        assertNull(os.service());
        assertNull(notification(100));
    }

    @Test
    public void updateChecksAskInstalledPackagesAndKeepPassingBuilds() {
        // 111010007 is a code that UtilsTest shows checkVersion rejecting, so the container
        // package is asked about but gets no record.
        os.server.offer(CONTAINER_PKG, 111010007);
        start();
        assertTrue(asked().contains("stubUpdateCheck.as?appId=" + OWNER_PKG + "&versionCode=12010000"));
        assertTrue(asked().contains("stubUpdateCheck.as?appId=" + CONTAINER_PKG));
        // A package that is not installed is never asked about.
        assertFalse(asked().contains("com.sec.knox.bluetooth"));
        assertEquals("a lower KCF version is not kept", List.of(OWNER_PKG + "=0"), rows("download_status"));
    }

    @Test
    public void updateCheckErrorResetsStateAndShowsFailure() {
        // The owner's update check answers with HTTP 500.
        os.server.failWith("/stub/stubUpdateCheck.as?appId=" + OWNER_PKG, 500, 4);
        start();
        assertEquals(-1, state());
        assertTrue(ShadowToast.showedToast(os.app.getString(R.string.knox_apps_update_toast_update_failed)));
        assertNull(os.service());
    }

    @Test
    public void downloadUrlsAreRecordedAndTheUserTold() throws Exception {
        start();
        assertEquals(List.of(CONTAINER_PKG + "=0", OWNER_PKG + "=0"), rows("download_status"));
        // The total download size is the sum of both apk sizes taken from the server.
        assertEquals(os.server.apk(OWNER_PKG).length() + os.server.apk(CONTAINER_PKG).length(),
                KnoxAppsUpdateService.getTotalDownloadSize());
        assertEquals(os.app.getString(R.string.knox_apps_update_available_notification_msg),
                notification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
