/*
 * Tests how the agent resumes from a saved UPDATE_CURRENT_STATE and how it reacts to the network.
 * The saved states 1, 2 and 3 are the ones the test names call checking, downloaded and installed;
 * each must carry the cycle through to saved state -1 with no new question to the user. The
 * network tests switch connectivity on the fake device and let the agent run until nothing is
 * pending.
 */
package com.samsung.knox.appsupdateagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.device.Device;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ResumeTest extends AgentTest {

    /* a saved state from a run on this same build */
    private void saveState(int state) {
        // Records the current build name as well, so checkFOTA sees no new build and the saved
        // state is not wiped the way it is in UpdateCycleTest's FOTA test.
        prefs().edit().putInt("UPDATE_CURRENT_STATE", state).putString("BUILD_VERSION_NAME", Utils.VERSION_NAME).commit();
    }

    /* the owner package downloaded and waiting for install */
    private File downloaded() throws Exception {
        // A record marked downloaded (1) but not installed (0), as a cycle leaves it before
        // installing.
        ContentValues row = new ContentValues();
        row.put("package_name", OWNER_PKG);
        row.put("download_status", 1);
        row.put("installation_status", 0);
        new UpdateDBHelper(os.app).insertUpdateRecord(row);
        File apk = new File(os.app.getFilesDir(), OWNER_PKG + ".apk");
        // Copies the server's real apk so that the install can pass the signature check.
        Files.copy(os.server.apk(OWNER_PKG).toPath(), apk.toPath());
        return apk;
    }

    @Test
    public void checkingStateDownloadsWithoutAsking() {
        saveState(1);
        start();
        // Resuming from state 1 must skip the agent's own update check.
        assertFalse("no self check", asked().contains("appId=" + AGENT));
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
        // Notification 100 never appears, because the user is not asked.
        assertNull(notification(100));
        assertEquals(-1, state());
    }

    @Test
    public void downloadedStateInstallsWhatTheRecordsSay() throws Exception {
        downloaded();
        saveState(2);
        start();
        assertEquals(List.of(OWNER_PKG + ":12010005@0"), os.device.packages.installs);
        // An empty asked() means the server received no requests at all.
        assertEquals("", asked());
        assertEquals(-1, state());
    }

    @Test
    public void installedStateCleansUp() throws Exception {
        File apk = downloaded();
        saveState(3);
        start();
        // State 3 only cleans up: the apk and the records are removed and nothing is installed.
        assertFalse(apk.exists());
        assertNull(new UpdateDBHelper(os.app).getAllUpdateRecords());
        assertTrue(os.device.packages.installs.isEmpty());
        assertEquals(-1, state());
    }

    @Test
    public void networkLossStopsAnIdleCycle() {
        start();
        // Losing the network while no update is running shows the network-error toast and stops
        // the service.
        os.device.setNetwork(Device.OFFLINE);
        os.settle();
        assertTrue(ShadowToast.showedToast(os.app.getString(R.string.knox_apps_update_toast_network_error)));
        assertNull(os.service());
        assertEquals(-1, state());
    }

    @Test
    public void networkReturnResumesACheckingCycle() {
        os.device.setNetwork(Device.OFFLINE);
        saveState(1);
        start();
        assertEquals("", asked());
        os.device.setNetwork(ConnectivityManager.TYPE_WIFI);
        os.settle();
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
        assertEquals(-1, state());
    }
}
