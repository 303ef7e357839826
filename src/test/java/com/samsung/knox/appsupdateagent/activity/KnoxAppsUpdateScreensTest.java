/*
 * Tests the agent's screens outside the update dialogs. The launcher intent opens a backdrop
 * activity showing the default background drawable, which in turn opens the progress screen. The
 * progress dialog's positive button closes that screen, launching again brings it back, and back
 * on the backdrop does not finish it. The backdrop keeps the default image even with the other
 * named package installed. The memory dialog shows its title and message and finishes on OK or on
 * cancel.
 */
package com.samsung.knox.appsupdateagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KnoxAppsUpdateScreensTest extends AgentTest {

    @Test
    public void backdropKeepsDefaultImageOpensProgressAndIgnoresBack() {
        Intent launcher = os.app.getPackageManager().getLaunchIntentForPackage(AGENT);
        os.open(launcher);
        KnoxAppsUpdateRecentActivity backdrop = os.activity(KnoxAppsUpdateRecentActivity.class);
        ImageView image = backdrop.findViewById(R.id.knox_update_screen_background_img);
        // getCreatedFromResId names the drawable resource the image was built from.
        assertEquals(R.drawable.knox_update_screen_background, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNotNull(os.activity(KnoxAppsUpdateProgressActivity.class));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        os.settle();
        assertNull(os.activity(KnoxAppsUpdateProgressActivity.class));
        os.open(launcher);
        assertNotNull("reopening brings the progress screen back", os.activity(KnoxAppsUpdateProgressActivity.class));

        // Back on the backdrop leaves it running.
        backdrop.onBackPressed();
        assertFalse(backdrop.isFinishing());
    }

    @Test
    public void backdropKeepsDefaultImageWhenTheOtherPackageLacksIt() throws Exception {
        // The other package is installed at version 1, and the default image is still expected.
        os.device.install("com.sec.knox.knoxsetupwizardclient", 1, 0);
        os.open(os.app.getPackageManager().getLaunchIntentForPackage(AGENT));
        ImageView image = os.activity(KnoxAppsUpdateRecentActivity.class).findViewById(R.id.knox_update_screen_background_img);
        assertEquals(R.drawable.knox_update_screen_background, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNotNull(os.activity(KnoxAppsUpdateProgressActivity.class));
    }

    @Test
    public void memoryDialogClosesOnOkOrCancel() {
        Intent intent = new Intent(os.app, KnoxAppsUpdateMemDialogActivity.class);
        os.open(intent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(os.app.getString(R.string.knox_apps_update_title), shadowOf(dialog).getTitle().toString());
        assertEquals(os.app.getString(R.string.knox_apps_update_toast_memory_unavailable),
                shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(os.activity(KnoxAppsUpdateMemDialogActivity.class));

        os.open(intent);
        // cancel() takes the dialog's cancel path, apart from its buttons.
        ShadowDialog.getLatestDialog().cancel();
        os.settle();
        assertNull(os.activity(KnoxAppsUpdateMemDialogActivity.class));
    }
}
