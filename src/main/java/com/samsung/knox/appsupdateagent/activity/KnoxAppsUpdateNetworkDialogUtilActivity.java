/*
 * Shows one of two alerts, chosen by an int extra, after binding to KnoxAppsUpdateService so the
 * alert's buttons can act on the service. onCreate reads the extra and binds. onServiceConnected
 * stores the service and calls processDialog, which shows the no-network alert or the mobile-data
 * confirmation, or finishes. The mobile-data alert keeps OK disabled until its checkbox is ticked;
 * OK triggers the download, and Cancel stops the service. A relaunch through onNewIntent swaps the
 * dialog type, and onDestroy dismisses any dialog, clears the static instance and unbinds.
 */
package com.samsung.knox.appsupdateagent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

public class KnoxAppsUpdateNetworkDialogUtilActivity extends Activity {
	private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
	 * is alive.
	 */
	private static KnoxAppsUpdateNetworkDialogUtilActivity mInstance = null;
	private AlertDialog.Builder mAlertBuilder = null;
	private AlertDialog mAlertDialog = null;
	private KnoxAppsUpdateService mKnoxAppsUpdateService = null;
	/**
	 * Holds dialog_type_extra from the launching intent: 1 for the network dialog, 2 for the
	 * mobile-data dialog. It is -1 when the extra is absent, which processDialog handles like any
	 * other unknown value, by finishing.
	 */
	private int dialogType = -1;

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
				// The dialog is chosen only once the service reference is held, because the
				// mobile-data buttons call into the service.
				mKnoxAppsUpdateService = binder.getKnoxAppsUpdateService();
				processDialog();
			} catch (Exception e) {
				Logger.write(TAG, "onServiceConnected:Excp: " + e.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Logger.write(TAG, "onServiceDisconnected()");
			// onNewIntent checks this field, so after a disconnect a relaunch only dismisses the
			// current dialog and then waits for a reconnect.
			mKnoxAppsUpdateService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.write(TAG, "onCreate()");
		mInstance = this;

		dialogType = getIntent().getIntExtra("dialog_type_extra", -1);

		// Bind to KnoxAppsUpdateService
		Intent intent = new Intent(this, KnoxAppsUpdateService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; nothing is shown until
		// onServiceConnected arrives.
		boolean isBound = bindService(intent,
				mKnoxAppsUpdateServiceConnection, Context.BIND_AUTO_CREATE);

		Logger.write(TAG, "onCreate:isBound: " + isBound);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		mAlertBuilder = null;
		mAlertDialog = null;
		mInstance = null;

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
		finishActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.write(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		// A relaunch replaces the current dialog: the old one is dismissed before the new type is
		// shown. Before the service is bound, onServiceConnected shows the new type.
		dialogType = intent.getIntExtra("dialog_type_extra", -1);
		dismissProgress();
		if (mKnoxAppsUpdateService != null)
			processDialog();
	}

	public static KnoxAppsUpdateNetworkDialogUtilActivity getInstance() {
		return mInstance;
	}

	/**
	 * Example: an intent with dialog_type_extra 2 shows the mobile-data dialog, while one carrying
	 * 5, or no extra at all (-1), finishes at once with no dialog.
	 */
	private void processDialog() {
		switch (dialogType) {

		case 1:
			showNetworkConnectionDialog();
			break;

		case 2:
			showMobileDataDialog();
			break;

		default:
			finishActivity();
			break;
		}
	}

	private void showNetworkConnectionDialog() {

		mAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Light));

		mAlertBuilder.setTitle(getResources().getString(R.string.no_network));

		// The first matching Utils check wins: the _us string if isATTPhone, isTMOPhone or
		// isSPRPhone is true, then the _chn string for isChinaModel, otherwise the default.
		if (Utils.isATTPhone() || Utils.isTMOPhone() || Utils.isSPRPhone()) {
			mAlertBuilder.setMessage(R.string.network_not_connected_us);
		} else if (Utils.isChinaModel()) {
			mAlertBuilder.setMessage(R.string.network_not_connected_chn);
		} else {
			mAlertBuilder.setMessage(R.string.network_not_connected);
		}

		// Because the dialog is not cancelable, Back on it does nothing and OK is the only way
		// out.
		mAlertBuilder.setCancelable(false);

		mAlertBuilder.setPositiveButton(getResources().getString(
				android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActivity();
			}
		});

		mAlertDialog = mAlertBuilder.create();

		mAlertDialog.show();

	}

	private void showMobileDataDialog() {
		View checkBoxView = View.inflate(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Light), R.layout.checkbox,
				null);

		// Mobile Data Message
		if (Utils.isVZWPhone()) {
			((TextView) checkBoxView.findViewById(R.id.message))
					.setText(R.string.mobile_data_charge_vzw);
		} else if (Utils.isChinaModel()) {
			((TextView) checkBoxView.findViewById(R.id.message))
					.setText(R.string.mobile_data_charge_chn);
		}

		CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
		// The positive button follows the checkbox, so OK works only while the box is ticked.
		// mAlertDialog is read when the box changes, which is after it is assigned below.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(true);
				} else {
					mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
							.setEnabled(false);
				}
			}
		});

		mAlertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Light));

		mAlertBuilder.setTitle(getResources().getString(
				android.R.string.dialog_alert_title));

		mAlertBuilder.setView(checkBoxView);

		mAlertBuilder.setCancelable(false);

		mAlertBuilder.setPositiveButton(getResources().getString(
				android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				mKnoxAppsUpdateService.triggerDownload();
				finishActivity();
			}
		});

		mAlertBuilder.setNegativeButton(getResources().getString(
				android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mKnoxAppsUpdateService.stopKnoxUpdateService();
				finishActivity();
			}
		});

		mAlertDialog = mAlertBuilder.create();

		mAlertDialog.show();
		// AlertDialog creates its buttons during show(), so getButton would return null before
		// this point; disabling OK here makes it start greyed out.
		mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

		// Cancelling does the same as the Cancel button: it stops the service and finishes.
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mKnoxAppsUpdateService.stopKnoxUpdateService();
				finishActivity();
			}
		});
	}

	private void dismissProgress() {
		if (null != mAlertDialog && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Every exit path in this class comes through here, and dismissing first keeps the dialog
	 * window from outliving the activity.
	 */
	private void finishActivity() {
		dismissProgress();
		finish();
	}
}
