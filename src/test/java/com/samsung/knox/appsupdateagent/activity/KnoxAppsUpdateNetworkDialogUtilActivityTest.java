/*
 * Tests the dialogs the agent shows when the user accepts an update but the network or storage is
 * in the way. updateNow starts the agent, taps the update notification, presses its positive
 * button and returns the newest dialog. On mobile data, a consent dialog keeps OK disabled until
 * its checkbox is ticked, and its cancel stops the service with nothing installed. With 9 MB free,
 * a memory dialog appears and the service stops. When offline, the no-network message follows the
 * sales code.
 */
package com.samsung.knox.appsupdateagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.device.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KnoxAppsUpdateNetworkDialogUtilActivityTest extends AgentTest {

    private AlertDialog updateNow() {
        start();
        click(tapUpdateNotification(), AlertDialog.BUTTON_POSITIVE);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mobileDataDownloadsOnlyAfterConsent() {
        // Set before updateNow, so the agent already sees mobile data when the positive button is
        // pressed.
        os.device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        AlertDialog consent = updateNow();
        Button ok = consent.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled; ticking the checkbox is the consent that enables it.
        assertFalse(ok.isEnabled());
        assertEquals(os.app.getString(R.string.mobile_data_charge),
                ((android.widget.TextView) consent.findViewById(R.id.message)).getText().toString());
        ((CheckBox) consent.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(ok.isEnabled());
        click(consent, AlertDialog.BUTTON_POSITIVE);
        // 12010005 is the server's offer for the owner package, so the download and install both
        // ran.
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
    }

    @Test
    public void mobileDataCancelStopsTheService() {
        os.device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        click(updateNow(), AlertDialog.BUTTON_NEGATIVE);
        // A null service means the agent stopped itself after the cancel.
        assertNull(os.service());
        assertEquals(Integer.valueOf(12010000), os.device.packages.versionOf(OWNER_PKG));
    }

    @Test
    public void tooLittleSpaceShowsMemoryDialogAndStops() {
        // 9 MB free is set so that the space check fails.
        os.device.setFreeStorageMB(9);
        AlertDialog memory = updateNow();
        assertEquals(os.app.getString(R.string.knox_apps_update_toast_memory_unavailable),
                shadowOf(memory).getMessage().toString());
        // The memory message comes from its own activity, which stays open after the service
        // stops.
        assertNotNull(os.activity(KnoxAppsUpdateMemDialogActivity.class));
        assertNull(os.service());
    }

    @Test
    public void offlineShowsNoNetworkDialogInTheCarriersWords() {
        // Under ATT the no-network dialog uses the US wording.
        os.device.setSalesCode("ATT");
        start();
        AlertDialog dialog = tapUpdateNotification();
        // The connection drops after the notification dialog is shown but before its button is
        // pressed, so the failure appears at the user's choice.
        os.device.setNetwork(Device.OFFLINE);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog noNetwork = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(os.app.getString(R.string.no_network), shadowOf(noNetwork).getTitle().toString());
        assertEquals(os.app.getString(R.string.network_not_connected_us), shadowOf(noNetwork).getMessage().toString());
        click(noNetwork, AlertDialog.BUTTON_POSITIVE);
        // OK on the no-network dialog finishes its activity.
        assertNull(os.activity(KnoxAppsUpdateNetworkDialogUtilActivity.class));

        os.device.setSalesCode("CHN");
        // Opening the activity directly with dialog_type_extra 1 shows the no-network dialog
        // again, now in the CHN wording.
        os.open(new Intent(os.app, KnoxAppsUpdateNetworkDialogUtilActivity.class).putExtra("dialog_type_extra", 1));
        assertEquals(os.app.getString(R.string.network_not_connected_chn),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
