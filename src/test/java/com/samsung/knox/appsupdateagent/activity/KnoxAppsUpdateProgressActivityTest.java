/*
 * Tests the download stage after the user accepts an update: the progress screen while files
 * download, resuming a partial file with an HTTP Range request, and starting over from the update
 * check after a refused download.
 */
package com.samsung.knox.appsupdateagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class KnoxAppsUpdateProgressActivityTest extends AgentTest {

    @Test
    public void downloadShowsProgressAndGoesOnWhenHidden() throws Exception {
        // Background tasks are queued rather than run at once, and the server holds every /apk/
        // request, so the download stays in progress while the screens are checked.
        os.runTasksInBackground();
        os.server.hold("/apk/");
        start();
        // Lets the update check finish before the notification is tapped.
        os.awaitTasks();
        click(tapUpdateNotification(), AlertDialog.BUTTON_POSITIVE);

        assertNotNull(os.activity(KnoxAppsUpdateProgressActivity.class));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // While downloading, notification 100 switches to the download layout.
        assertEquals(R.layout.knox_update_download_layout, notification(100).contentView.getLayoutId());
        // The positive button hides the progress screen; the download goes on without it.
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        os.settle();
        assertNull(os.activity(KnoxAppsUpdateProgressActivity.class));

        // Once the held requests are released and the tasks run, both packages end at their
        // offered builds.
        os.server.release();
        os.awaitTasks();
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
        assertEquals(Integer.valueOf(12010007), os.device.packages.versionOf(CONTAINER_PKG));
    }

    @Test
    public void partialDownloadIsResumedWithRange() throws Exception {
        start();
        // The first 1000 bytes of the real APK, written where the agent keeps downloads, look like
        // an interrupted download.
        byte[] apk = Files.readAllBytes(os.server.apk(OWNER_PKG).toPath());
        try (FileOutputStream out = new FileOutputStream(new File(os.app.getFilesDir(), OWNER_PKG + ".apk"))) {
            out.write(Arrays.copyOf(apk, 1000));
        }
        click(tapUpdateNotification(), AlertDialog.BUTTON_POSITIVE);
        // The agent asks only for byte 1000 onward instead of the whole file.
        assertTrue(asked().contains("/apk/" + OWNER_PKG + ".apk Range: bytes=1000-"));
        assertEquals("the resumed file is whole and signed", Integer.valueOf(12010005),
                os.device.packages.versionOf(OWNER_PKG));
    }

    @Test
    public void forbiddenDownloadRestartsFromTheUpdateCheck() {
        // Only the first /apk/ request for the owner package gets 403; later ones succeed.
        os.server.failWith("/apk/" + OWNER_PKG, 403, 1);
        start();
        click(tapUpdateNotification(), AlertDialog.BUTTON_POSITIVE);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences; two owner update checks show the 403 sent the agent back to the check.
        assertEquals(2, asked().split("stubUpdateCheck.as\\?appId=" + OWNER_PKG, -1).length - 1);
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
        // A finished run leaves state -1.
        assertEquals(-1, state());
    }
}
