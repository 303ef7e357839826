/*
 * Binds to KnoxAppsUpdateService and, once connected, asks it for the final update list. If the
 * list has entries, it shows a non-cancelable dialog with a three-part message and Update now and
 * Later buttons. Update now cancels notification 100, resets the stored ALARM_INCREMENT_COUNT to 0
 * and passes to the service's network and memory check. Later increments that count, has the
 * service set its update-check alarm, cancels the same notification and stops the service. Both
 * buttons finish the activity, and onDestroy dismisses the dialog, clears the static instance and
 * unbinds.
 */
package com.samsung.knox.appsupdateagent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.data.DownloadInfo;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

import java.util.List;

public class KnoxAppsUpdateNotificationActivity extends Activity {
	private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns null when no instance is
	 * alive.
	 */
	private static KnoxAppsUpdateNotificationActivity mInstance = null;
	private KnoxAppsUpdateService mKnoxAppsUpdateService = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mKnoxAppsUpdateServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.write(TAG, "onServiceConnected()");
			// Cast the IBinder and get the KnoxAppsUpdateService instance
			KnoxAppsUpdateService.KnoxAppsUpdateServiceBinder binder = (KnoxAppsUpdateService.KnoxAppsUpdateServiceBinder) service;
			try {
				mKnoxAppsUpdateService = binder.getKnoxAppsUpdateService();
				// An exception while getting the service, reading the list or building the dialog
				// is logged, and in that case no dialog is shown.
				processUpdate(mKnoxAppsUpdateService.getFinalKnoxAppUpdateList());
			} catch (Exception e) {
				Logger.write(TAG, "onServiceConnected:Excp: " + e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Logger.write(TAG, "onServiceDisconnected()");
			mKnoxAppsUpdateService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.write(TAG, "onCreate()");
		mInstance = this;
		// Bind to KnoxAppsUpdateService
		Intent intent = new Intent(this, KnoxAppsUpdateService.class);
		// BIND_AUTO_CREATE starts the service if needed, and the dialog waits for
		// onServiceConnected.
		boolean isBound = bindService(intent, mKnoxAppsUpdateServiceConnection,
				Context.BIND_AUTO_CREATE);
		Logger.write(TAG, "onCreate:isBound: " + isBound);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.write(TAG, "onDestroy()");
		mInstance = null;
		// showAlert runs only after a connection with a non-empty list, so mAlertDialog can still
		// be null here.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		if (mKnoxAppsUpdateServiceConnection != null) {
			// Unbind from KnoxAppsUpdateService
			unbindService(mKnoxAppsUpdateServiceConnection);
			mKnoxAppsUpdateServiceConnection = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Logger.write(TAG, "onBackPressed()");
		finish();
	}

	public static KnoxAppsUpdateNotificationActivity getInstance() {
		return mInstance;
	}

	private void processUpdate(List<DownloadInfo> downloadInfoList) {
		Logger.write(TAG, "processUpdate()");
		// With a null or empty list no dialog appears, and the activity stays open until Back
		// finishes it.
		if (downloadInfoList != null && downloadInfoList.size() > 0) {

			StringBuilder messageBuilder = new StringBuilder();

			// Line #1: updates available message
			messageBuilder.append(getResources().getString(
					R.string.process_update_dialog_msg));
			messageBuilder.append("\n");

			// Line #2: total download size in MB
			messageBuilder.append(getResources().getString(
					R.string.process_update_dialog_data_size_msg,
					Utils.convertBytesToMegaBytes(KnoxAppsUpdateService
							.getTotalDownloadSize())));
			messageBuilder.append("\n\n");

			// Line #3: do not power off warning
			if (Utils.isVZWPhone()) {
				messageBuilder
						.append(getResources().getString(
								R.string.do_not_power_off_msg_vzw));
			} else {
				messageBuilder.append(getResources().getString(
						R.string.do_not_power_off_msg));
			}
			showAlert(messageBuilder.toString());
		}
	}

	private void showAlert(String message) {
		Logger.write(TAG, "showAlert:Message: " + message);
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						android.R.style.Theme_DeviceDefault_Light));

		dialog.setTitle(getResources().getString(
				R.string.knox_apps_update_title));
		dialog.setMessage(message);
		// Not cancelable, so the user must pick one of the two buttons.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.update_now_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int id) {
						Logger.write(TAG, "showAlert:UPDATE NOW");

						alertDialog.dismiss();

						NotificationManager notificationManager = (NotificationManager) KnoxAppsUpdateNotificationActivity.this
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager
								.cancel(100);

						// Accepting resets the Later counter to 0, so counting starts over from
						// the next prompt.
						resetAlarmIncrementCount(0);

						// Control passes to the service's network and memory check, and this
						// activity finishes right after.
						mKnoxAppsUpdateService.checkNetworkAndMemory();

						alertDialog.dismiss();
						finish();
					}

				});
		dialog.setNegativeButton(R.string.update_later_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int id) {
						Logger.write(TAG, "showAlert:LATER");
						// The stored count rises by one for each Later press; then the service
						// sets its next update-check alarm and is stopped.
						updateAlarmIncrementCount();
						mKnoxAppsUpdateService.setUpdateCheckAlarm();

						NotificationManager notificationManager = (NotificationManager) KnoxAppsUpdateNotificationActivity.this
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager
								.cancel(100);

						mKnoxAppsUpdateService.stopKnoxUpdateService();
						alertDialog.dismiss();
						finish();
					}

				});
		// show() both creates and displays the dialog, and keeping the result lets onDestroy
		// dismiss it.
		mAlertDialog = dialog.show();
	}

	/**
	 * 
	 * @param alarmCountFlag
	 *            value to store as the alarm increment count
	 */
	private void resetAlarmIncrementCount(int alarmCountFlag) {
		SharedPreferences sharedPreferences = Utils
				.getSharedPref(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ALARM_INCREMENT_COUNT", alarmCountFlag);
		// commit writes synchronously, so the value is stored before the Update now handler calls
		// into the service.
		editor.commit();
	}

	/*
	 * increment the alarm count if user click on "Update later".
	 */
	private void updateAlarmIncrementCount() {
		SharedPreferences sharedPreferences = Utils
				.getSharedPref(getApplicationContext());
		// A missing key reads as 0, so the first Later press stores 1, and a stored 2 becomes 3.
		int alarmCount = sharedPreferences.getInt(
				"ALARM_INCREMENT_COUNT", 0);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ALARM_INCREMENT_COUNT", ++alarmCount);
		editor.commit();
	}
}
