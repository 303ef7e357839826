/*
 * Tests the manifest broadcast receiver by sending each broadcast through the app and reading back
 * whether it requested a service start. The start action starts the service when no timestamp is
 * stored, when an update is pending, or when the next run is due within ten minutes; otherwise it
 * re-arms the alarm. USER_ADDED starts the service for user 150 but not for user 5.
 * MY_PACKAGE_REPLACED starts it only while a container exists. USER_REMOVED tears everything down
 * once no container is left.
 */
package com.samsung.knox.appsupdateagent.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;

import org.junit.Test;

public class KnoxAppsUpdateReceiverTest extends AgentTest {

    /* delivers the broadcast to the manifest receiver; the service intent it started, if any */
    private Intent receive(Intent intent) {
        os.app.sendBroadcast(intent);
        // Idling the main looper runs onReceive before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the broadcast requested no service start.
        return shadowOf(os.app).getNextStartedService();
    }

    private void stamp(int state, long minutesAgo, int count) {
        // The timestamp is set minutesAgo before now, so elapsed time is known.
        prefs().edit().putInt("UPDATE_CURRENT_STATE", state).putInt("ALARM_INCREMENT_COUNT", count)
                .putLong("ALARM_TIMESTAMP_MILLIS", System.currentTimeMillis() - minutesAgo * 60000L).commit();
    }

    @Test
    public void alarmStartsWhenDueOrReArmsForTheRest() {
        Intent alarm = new Intent(START).setPackage(AGENT);
        assertNotNull("no stamp yet", receive(alarm));

        // State 1, an update pending, starts the service only 5 minutes after the stamp.
        stamp(1, 5, 0);
        assertNotNull("an update is pending", receive(alarm));

        // With count 2 the interval is 24 + 2 = 26 hours, 1560 minutes; 1000 have passed, so the
        // alarm is set 560 minutes ahead.
        stamp(-1, 1000, 2);
        assertNull(receive(alarm));
        AlarmManager alarmManager = os.app.getSystemService(AlarmManager.class);
        assertEquals(SystemClock.elapsedRealtime() + 560 * 60000L,
                shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);

        // 1552 minutes leaves 8 of the 1560, inside the ten-minute window, so the service starts
        // now.
        stamp(-1, 1552, 2);
        assertNotNull("due within 10 minutes", receive(alarm));
    }

    @Test
    public void containerUserAddedStartsServiceSkippingLockCheck() {
        Intent started = receive(new Intent(Intent.ACTION_USER_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 150));
        // startServiceForUserAdded tells the service to skip the lock check.
        assertTrue(started.getBooleanExtra("startServiceForUserAdded", false));
        assertNull(receive(new Intent(Intent.ACTION_USER_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 5)));
    }

    @Test
    public void lastContainerRemovedTearsDown() {
        // An alarm, notifications 100 and 101, a database row and state 2 are set up so the
        // teardown can be seen.
        Intent alarm = new Intent(START).setPackage(AGENT).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pending = PendingIntent.getBroadcast(os.app, 0, alarm, 0);
        AlarmManager alarmManager = os.app.getSystemService(AlarmManager.class);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pending);
        NotificationManager notifications = os.app.getSystemService(NotificationManager.class);
        notifications.notify(100, new android.app.Notification());
        notifications.notify(101, new android.app.Notification());
        ContentValues row = new ContentValues();
        row.put("package_name", OWNER_PKG);
        new UpdateDBHelper(os.app).insertUpdateRecord(row);
        prefs().edit().putInt("UPDATE_CURRENT_STATE", 2).commit();

        receive(new Intent(Intent.ACTION_USER_REMOVED));
        // Container 100 still exists, so the first removal changes nothing.
        assertEquals("a container is left", 2, state());

        os.device.personas.removePersona(100);
        receive(new Intent(Intent.ACTION_USER_REMOVED));
        assertEquals(-1, state());
        assertNull(new UpdateDBHelper(os.app).getAllUpdateRecords());
        assertNull(notification(100));
        assertNull(notification(101));
        // FLAG_NO_CREATE returning null shows the alarm's PendingIntent was cancelled, not just
        // removed from AlarmManager.
        assertNull(PendingIntent.getBroadcast(os.app, 0, alarm, PendingIntent.FLAG_NO_CREATE));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // The receiver also requested the service stop.
        assertNotNull(shadowOf(os.app).getNextStoppedService());
    }

    @Test
    public void packageReplacedStartsServiceOnlyWithContainers() {
        // Container 100 exists, so the replaced package starts the service; with it removed,
        // nothing starts.
        assertNotNull(receive(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        os.device.personas.removePersona(100);
        assertNull(receive(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
    }
}
