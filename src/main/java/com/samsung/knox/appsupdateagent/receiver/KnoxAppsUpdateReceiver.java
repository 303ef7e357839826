/*
 * Handles four broadcasts to start, stop or reschedule the background update service. Removing a
 * user clears stored update state, update records, notifications, the open network dialog and the
 * pending periodic alarm, then stops the service, but only when no personas remain. Adding a user
 * whose id is between 100 and 200 starts the service for that user. The periodic update action
 * starts it when the stored UPDATE_CURRENT_STATE is not -1 or when the check interval derived from
 * ALARM_TIMESTAMP_MILLIS and ALARM_INCREMENT_COUNT is nearly due, and a package replacement
 * restarts it while personas exist.
 */
package com.samsung.knox.appsupdateagent.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.os.SystemClock;

import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateNetworkDialogUtilActivity;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

import java.util.List;

public class KnoxAppsUpdateReceiver extends BroadcastReceiver {
    private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
    private boolean KNOX_DEBUG = Utils.getDebugState();

    public void onReceive(final Context context, final Intent intent) {
        // A null intent is only logged, when debugging, and otherwise ignored.
        if (intent == null) {
            if (this.KNOX_DEBUG) {
                Logger.write(this.TAG, "onReceive: KnoxAppsUpdateService Intent is null returning");
            }
        }
        else {
            PersonaManager pm = (PersonaManager) context.getSystemService("persona");
            // Null and empty persona lists are both treated as no personas below.
            List<PersonaInfo> pInfos = pm.getPersonas(true);
            String action = intent.getAction();
            Logger.write(this.TAG, "onReceive: KnoxAppsUpdateService action is " + action);
            if (action.equals("android.intent.action.USER_REMOVED")) {
                // Cleanup runs only after the last persona is gone; removing one of several
                // personas does nothing here.
                if (pInfos == null || pInfos.size() <= 0) {
                    Logger.write(this.TAG, "onReceive:No Persona Available. Delete PendingInent.");
                    // -1 is the value shouldStartUpdateServiceForCurrentState treats as no stored
                    // state, so later alarms fall back to the timing check.
                    Utils.getSharedPref(context).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                    UpdateDBHelper updateDBHelper = new UpdateDBHelper(context);
                    updateDBHelper.deleteAllUpdateRecords();
                    Utils.clearDialogsAndNoti(context);
                    Utils.removeNotification(context, 101);
                    if (KnoxAppsUpdateNetworkDialogUtilActivity.getInstance() != null) {
                        KnoxAppsUpdateNetworkDialogUtilActivity.getInstance().finish();
                    }

                    // This intent matches the one scheduled in shouldStartUpdateService (same
                    // action and package, request code 0), so FLAG_NO_CREATE finds that
                    // PendingIntent; null means none exists and nothing is cancelled.
                    Intent removeIntent = new Intent("com.samsung.knox.appsupdateagent.intent.action.START_KNOX_APPS_UPDATE");
                    removeIntent.setPackage("com.samsung.knox.appsupdateagent");
                    removeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PendingIntent removePendingIntent = PendingIntent.getBroadcast(context, 0, removeIntent, PendingIntent.FLAG_NO_CREATE);
                    if (removePendingIntent != null) {
                        // Both the PendingIntent itself and any alarm holding it are cancelled, so
                        // no scheduled START broadcast fires later.
                        removePendingIntent.cancel();
                        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(removePendingIntent);
                    }

                    if (this.KNOX_DEBUG) {
                        Logger.write(this.TAG, "onReceive:No Persona Available. Stopping KnoxUpdateService");
                    }

                    // stopService identifies the service by component, so the extra here does not
                    // change which service is stopped.
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName("com.samsung.knox.appsupdateagent", "com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService");
                    serviceIntent.putExtra("startServiceForUserAdded", false);
                    context.stopService(serviceIntent);
                }
            }
            else if (action.equals("android.intent.action.USER_ADDED")) {
                // A missing extra defaults to 0, which fails the range check; only ids 100 through
                // 200 inclusive start the service, with startServiceForUserAdded set to true.
                int userId = intent.getIntExtra("android.intent.extra.user_handle", 0);
                if (userId <= 200 && userId >= 100) {
                    this.startUpdateService(context, true);
                }
            }
            else if (action.equals("com.samsung.knox.appsupdateagent.intent.action.START_KNOX_APPS_UPDATE")) {
                // Because of short-circuiting, a stored state other than -1 starts the service
                // without consulting the timer; otherwise shouldStartUpdateService decides and may
                // arm a new alarm instead of starting.
                if (this.shouldStartUpdateServiceForCurrentState(context) || this.shouldStartUpdateService(System.currentTimeMillis(), context)) {
                    this.startUpdateService(context, false);
                }
            }
            else if (action.equals("android.intent.action.MY_PACKAGE_REPLACED") && pInfos != null && pInfos.size() > 0) {
                this.startUpdateService(context, false);
            }
        }

    }

    /**
     * value becomes the startServiceForUserAdded extra, which is true only on the USER_ADDED path.
     */
    private void startUpdateService(Context context, boolean value) {
        if (this.KNOX_DEBUG) {
            Logger.write(this.TAG, "onReceive: Starting KnoxAppsUpdateService");
        }

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.samsung.knox.appsupdateagent", "com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService");
        serviceIntent.putExtra("startServiceForUserAdded", value);
        context.startService(serviceIntent);
    }

    private boolean shouldStartUpdateServiceForCurrentState(Context context) {
        int currentState = Utils.getSharedPref(context).getInt("UPDATE_CURRENT_STATE", -1);
        // A missing key and a stored -1 both mean no state is stored.
        return currentState != -1;
    }

    /**
     * Returns true to start now, or false after arming an alarm for the time left in the interval.
     */
    private boolean shouldStartUpdateService(long currTimeStamp, Context context) {
        boolean shouldStartService = false;
        long prevTimeStamp = Utils.getSharedPref(context).getLong("ALARM_TIMESTAMP_MILLIS", 0L);
        // A missing or zero timestamp means no earlier check time is known, so the service starts
        // immediately.
        if (prevTimeStamp == 0L) {
            if (this.KNOX_DEBUG) {
                Logger.write(this.TAG, "onReceive: shouldStartUpdateService prevTimeStmp 0 returning!!!");
            }

            shouldStartService = true;
        }
        else {
            long count = Utils.getSharedPref(context).getInt("ALARM_INCREMENT_COUNT", 0);
            // Interval in minutes is one day plus one hour per stored increment, e.g. count 2
            // gives 1440 + 120 = 1560.
            long diff = 1440L + 60L * count;
            // Math.abs measures the gap even if the wall clock is now behind the stored time;
            // integer division drops partial minutes.
            long mins = Math.abs(currTimeStamp - prevTimeStamp) / 60000L;
            if (this.KNOX_DEBUG) {
                Logger.write(this.TAG, "onReceive: shouldStartUpdateService diff = " + diff);
            }

            // Worked example with diff 1560: 1000 minutes elapsed leaves 560 > 10, so an alarm is
            // set 560 minutes out and false is returned; 1555 elapsed leaves 5, and 1600 is past
            // due, so both start the service now.
            if (mins < diff && diff - mins > 10L) {
                if (this.KNOX_DEBUG) {
                    Logger.write(this.TAG, "shouldStartUpdateService: resetting ALARM for reboot case");
                }

                Intent repeatUpdateCheckIntent = new Intent("com.samsung.knox.appsupdateagent.intent.action.START_KNOX_APPS_UPDATE");
                repeatUpdateCheckIntent.setPackage("com.samsung.knox.appsupdateagent");
                repeatUpdateCheckIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // Flag 0 with the same request code and intent reuses a matching PendingIntent, so
                // set replaces any alarm already holding it instead of adding a second one.
                PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, repeatUpdateCheckIntent, 0);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP, as the service sets it: the delay counts from boot time
                // and ignores wall-clock changes.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (diff - mins) * 60L * 1000L, updatePendingIntent);
            }
            else {
                shouldStartService = true;
            }
        }

        return shouldStartService;
    }
}
