/*
 * Tests the dialog behind the update-available notification. Its message carries the total
 * download size in megabytes, converted with the agent's own helper, and a do-not-power-off
 * warning whose text depends on the sales code. The positive button resets ALARM_INCREMENT_COUNT
 * to 0, installs the owner package's offered build, posts completion notification 101 and clears
 * 100. The negative button raises the count, re-arms the start alarm, clears the notification and
 * stops the service with nothing installed.
 */
package com.samsung.knox.appsupdateagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.SystemClock;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Test;

public class KnoxAppsUpdateNotificationActivityTest extends AgentTest {

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void updateNowDownloadsAndInstalls() {
        // A nonzero count shows that a finished update resets it to 0.
        prefs().edit().putInt("ALARM_INCREMENT_COUNT", 3).commit();
        start();
        AlertDialog dialog = tapUpdateNotification();
        assertTrue(message(dialog).contains(os.app.getString(R.string.process_update_dialog_data_size_msg,
                Utils.convertBytesToMegaBytes(KnoxAppsUpdateService.getTotalDownloadSize()))));
        assertTrue(message(dialog).contains(os.app.getString(R.string.do_not_power_off_msg)));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("ALARM_INCREMENT_COUNT", -1));
        assertEquals(Integer.valueOf(12010005), os.device.packages.versionOf(OWNER_PKG));
        assertEquals(os.app.getString(R.string.knox_apps_update_completed_notification_msg),
                notification(101).extras.getCharSequence("android.text").toString());
        assertNull(notification(100));
    }

    @Test
    public void laterRaisesCountReArmsAlarmAndStops() {
        // VZW gets its own power-off warning text.
        os.device.setSalesCode("VZW");
        prefs().edit().putInt("ALARM_INCREMENT_COUNT", 1).commit();
        start();
        AlertDialog dialog = tapUpdateNotification();
        assertTrue(message(dialog).contains(os.app.getString(R.string.do_not_power_off_msg_vzw)));

        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, prefs().getInt("ALARM_INCREMENT_COUNT", -1));
        AlarmManager alarmManager = os.app.getSystemService(AlarmManager.class);
        // With the count raised from 1 to 2, the next alarm is expected 24 + 2 = 26 hours ahead,
        // 26 × 3600000 = 93600000 ms, within a 1000 ms tolerance.
        assertEquals(SystemClock.elapsedRealtime() + (24 + 2) * 3600000L,
                shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime, 1000);
        assertNull(notification(100));
        assertNull(os.service());
        assertEquals(Integer.valueOf(12010000), os.device.packages.versionOf(OWNER_PKG));
    }
}
