/*
 * Shows one alert saying memory is unavailable, and ends the activity when that alert is answered
 * or cancelled, or when the activity leaves the foreground. onCreate builds and shows the dialog.
 * onDestroy dismisses it before clearing the fields, so its window is not left attached to a
 * destroyed activity.
 */
package com.samsung.knox.appsupdateagent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.utils.Logger;

public class KnoxAppsUpdateMemDialogActivity extends Activity {
	private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
	private AlertDialog.Builder mAlertBuilder = null;
	private AlertDialog mAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.write(TAG, "onCreate()");

		showMemoryUnavailableDialog();

	}

	@Override
	protected void onDestroy() {
		Logger.write(TAG, "onDestroy()");
		dialogDismiss();
		mAlertBuilder = null;
		mAlertDialog = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means the alert never reappears when the user returns; leaving
		// this screen ends it.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showMemoryUnavailableDialog() {

		mAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Light));

		mAlertBuilder.setTitle(getResources().getString(
				R.string.knox_apps_update_title));
		mAlertBuilder.setMessage(R.string.knox_apps_update_toast_memory_unavailable);
		mAlertBuilder.setCancelable(true);

		mAlertBuilder.setPositiveButton(getResources().getString(
				android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogDismiss();
				finish();
			}
		});

		mAlertDialog = mAlertBuilder.create();

		// setCancelable(true) lets Back cancel the dialog, which skips the OK listener, so the
		// activity has to be finished here as well.
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		mAlertDialog.show();
	}

	private void dialogDismiss() {
		// This covers a dialog that was never built or is already gone, such as after OK has
		// dismissed it and onDestroy runs.
		if (null != mAlertDialog && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}
}
