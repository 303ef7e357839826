/*
 * Tests the install step of an update cycle on the fake device and server from AgentTest. Each
 * test starts the agent, taps the update notification and accepts its dialog, then checks which
 * package installs reached which users and what the user is shown. A success must leave the
 * containers in their earlier states and show a completed notification. Any failure must leave the
 * same end state: saved state -1, a failure toast, no update records and no downloaded files. The
 * last test calls the signature check on its own.
 */
package com.samsung.knox.appsupdateagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaState;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.device.UpdateServer;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstallTest extends AgentTest {
    /**
     * Filled by the persona observer in the first test, in the order the events arrive: state
     * names, plus one "package statuses" entry for each update record at the moment the container
     * turns LOCKED.
     */
    private final List<String> mSeen = new ArrayList<>();

    /**
     * Runs a whole cycle up to the user's answer: start(), then the positive button of the dialog
     * that tapping the update notification opens.
     */
    private void updateNow() {
        start();
        click(tapUpdateNotification(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Shared end state of every failure path; getAllUpdateRecords is expected to give null, not an
     * empty list, once no records remain.
     */
    private void assertFailedAndWiped() {
        assertEquals(-1, state());
        assertTrue(ShadowToast.showedToast(os.app.getString(R.string.knox_apps_update_toast_update_failed)));
        assertNull(new UpdateDBHelper(os.app).getAllUpdateRecords());
        File[] files = os.app.getFilesDir().listFiles();
        // listFiles gives null when the directory does not exist, so a missing directory passes as
        // well as an empty one.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void installsToTheOwnerAndEachUnlockedContainerAndRestoresStates() {
        os.device.personas.addPersona(101, PersonaState.SUPER_LOCKED);
        os.device.packages.install(CONTAINER_PKG, 12010000, 101);
        // Observes container 100; on LOCKED it joins download_status and installation_status, so
        // "11" means both are 1 when the container is locked again.
        new AbstractPersonaObserver(os.app, 100, 7) {
            @Override
            public void onStateChange(PersonaState newState, PersonaState oldState) {
                mSeen.add(newState.toString());
                if (newState == PersonaState.LOCKED)
                    for (HashMap<String, Object> row : new UpdateDBHelper(os.app).getAllUpdateRecords())
                        mSeen.add(row.get("package_name") + " " + row.get("download_status") + row.get("installation_status"));
            }

            @Override
            public void onKeyGuardStateChanged(boolean state) {
            }

            @Override
            public void onSessionExpired() {
            }
        };
        updateNow();
        // Entries read "package:versionCode@user" and are sorted, so the order in which the agent
        // installs does not matter.
        assertEquals(List.of(OWNER_PKG + ":12010005@0", CONTAINER_PKG + ":12010007@100"),
                os.device.packages.installs.stream().sorted().toList());
        // The order shows container 100 entering CONTAINER_APPS_URGENT_UPDATE before the installs
        // and returning to LOCKED afterwards, when both records still exist and are marked
        // downloaded and installed.
        assertEquals(List.of("CONTAINER_APPS_URGENT_UPDATE", "LOCKED", CONTAINER_PKG + " 11", OWNER_PKG + " 11"), mSeen);
        assertTrue(os.device.personas.getStateManager(101).inState(PersonaState.SUPER_LOCKED));
        assertEquals(os.app.getString(R.string.knox_apps_update_completed_notification_msg),
                notification(101).extras.getCharSequence("android.text").toString());
        assertEquals(-1, state());
    }

    @Test
    public void mixedResultFailsAndRemovesEveryListedPackage() {
        os.device.packages.failInstallsOf(CONTAINER_PKG);
        updateNow();
        assertEquals(List.of(OWNER_PKG + ":12010005@0"), os.device.packages.installs);
        assertTrue(os.device.packages.usersOf(OWNER_PKG).isEmpty());
        assertTrue(os.device.packages.usersOf(CONTAINER_PKG).isEmpty());
        // No completed notification is posted on a failure.
        assertNull(notification(101));
        assertFailedAndWiped();
    }

    @Test
    public void everyInstallFailingIsAFailureNotCompleted() {
        os.device.packages.failInstallsOf(OWNER_PKG);
        os.device.packages.failInstallsOf(CONTAINER_PKG);
        updateNow();
        assertTrue(os.device.packages.installs.isEmpty());
        assertNull(notification(101));
        assertFailedAndWiped();
    }

    @Test
    public void signatureMismatchWipesDownloadsAndFails() {
        // Both offers must fail the signature check; each one runs as its own cycle through the
        // loop.
        UpdateServer.Offer[] mismatches = {new UpdateServer.Offer(12010005, "platform", true),
                new UpdateServer.Offer(12010005, "other", false)};
        for (UpdateServer.Offer mismatch : mismatches) {
            os.server.offer(OWNER_PKG, mismatch);
            // Clears the timestamp the previous pass saved, so that each pass starts without it.
            prefs().edit().remove("ALARM_TIMESTAMP_MILLIS").commit();
            updateNow();
            assertTrue(os.device.packages.installs.isEmpty());
            assertFailedAndWiped();
        }
    }

    @Test
    public void downloadedPackageMustBeTheNamedOne() throws Exception {
        // Both file names hold the container's apk, so only the name that matches the apk's
        // package may pass the check.
        for (String name : new String[] {OWNER_PKG, CONTAINER_PKG})
            Files.copy(os.server.apk(CONTAINER_PKG).toPath(), new File(os.app.getFilesDir(), name + ".apk").toPath());
        assertFalse(Utils.validatePkgSignatures(OWNER_PKG, os.app));
        assertTrue(Utils.validatePkgSignatures(CONTAINER_PKG, os.app));
    }
}
