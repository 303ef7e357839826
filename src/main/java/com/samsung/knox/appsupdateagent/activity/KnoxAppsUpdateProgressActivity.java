/*
 * Shows a progress dialog for the update download that the user cannot cancel, reading both sizes
 * from static getters on KnoxAppsUpdateService. onCreate registers a DownloadProgressHandler with
 * Utils and builds the dialog. The handler then refreshes the bar on message 1 and closes the
 * screen on message 2, and onDestroy unregisters it. Refreshes are skipped while the activity is
 * paused or after Hide is pressed, and onResume redraws once to catch up. The bar is determinate
 * only while both sizes are positive and differ.
 */
package com.samsung.knox.appsupdateagent.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

import java.text.NumberFormat;

public class KnoxAppsUpdateProgressActivity extends Activity {

	private final String TAG = "KnoxAppsUpdateAgent - "
			+ this.getClass().getSimpleName();
	private ProgressDialog mProgressDialog = null;
	/**
	 * Starts true, so the first onResume, which follows the fresh dialog built in onCreate, skips
	 * a second redraw. onPause clears it, and while it is false the handler drops progress
	 * messages.
	 */
	private boolean onForeGround = true;

	/**
	 * Because back and outside touches are ignored, this button is the only user path out of the
	 * dialog. It sets dialogDismiss before finishing so that late progress messages leave the
	 * dialog alone.
	 */
	private class HideButtonListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int val) {
			dialogDismiss = true;
			finishActivity();
		}
	}

	private class DownloadProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// 1: download progress update available, 2: close the progress screen
			if (msg.what == 1) {
				// Updates that arrive while paused are dropped, not queued, because onResume
				// redraws from the current sizes instead.
				if (onForeGround) {
					if (!dialogDismiss) {
						updateDownloadProgressDialog();
					}
				}
			} else if (msg.what == 2) {
				Logger.write(TAG, " calling finishActivity()");
				finishActivity();
			}
		}
	}

	/**
	 * Set only by the Hide button and never cleared, so once true no later message 1 touches the
	 * dialog.
	 */
	private boolean dialogDismiss = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.write(TAG, "onCreate()");
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		// FLAG_DISMISS_KEYGUARD lets this screen appear over a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Progress and close messages reach this instance only through the handler stored in
		// Utils, and onDestroy replaces it with null.
		Utils.setDownloadHandler(new DownloadProgressHandler());
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(getResources().getString(
				R.string.knox_apps_update_progress_dialog_msg));
		msgBuilder.append("\n");
		// Chooses the carrier-specific power-off warning whenever Utils.isVZWPhone returns true,
		// and the general warning otherwise.
		if (Utils.isVZWPhone()) {
			msgBuilder
					.append(getResources().getString(R.string.do_not_power_off_msg_vzw));
		} else {
			msgBuilder.append(getResources().getString(R.string.do_not_power_off_msg));
		}
		msgBuilder.append("\n");
		getDownloadProgressDialog(getResources().getString(
				R.string.knox_apps_update_title), msgBuilder.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a resume that follows onPause redraws, which covers the messages dropped while
		// paused.
		if (!onForeGround) {
			updateDownloadProgressDialog();
		}
		onForeGround = true;
	}

	@Override
	protected void onPause() {
		onForeGround = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.write(TAG, "onDestroy()");
		dismissProgress();
		// Clears the handler kept in Utils so that it no longer points at this destroyed instance.
		Utils.setDownloadHandler(null);
		mProgressDialog = null;
		onForeGround = false;
		super.onDestroy();
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	private void getDownloadProgressDialog(String title, String message) {

		if (null != mProgressDialog) {
			mProgressDialog.show();
		}
		// Uses the light device-default theme and starts indeterminate until the size checks below
		// decide otherwise.
		mProgressDialog = new ProgressDialog(new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Light));
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(message);
		mProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Neither back nor a touch outside closes it, so only the Hide button added below can.
		mProgressDialog.setCancelable(false);
		// Three outcomes. Both sizes positive and unequal gives a determinate bar with MB labels.
		// Both positive and equal, or either one not positive, gives an indeterminate bar with no
		// labels. Every outcome adds the Hide button.
		if (KnoxAppsUpdateService.getCurrDownloadSize() > 0
				&& KnoxAppsUpdateService.getTotalDownloadSize() > 0) {
			if (KnoxAppsUpdateService.getCurrDownloadSize() > 0
					&& KnoxAppsUpdateService.getCurrDownloadSize() == KnoxAppsUpdateService
							.getTotalDownloadSize()) {
				// Nulling both formats removes the count and percent text under the bar.
				mProgressDialog.setProgressNumberFormat(null);
				mProgressDialog.setProgressPercentFormat(null);
				mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getResources().getString(R.string.hide_button),
						new HideButtonListener());
				mProgressDialog.show();
			} else {
				mProgressDialog.setIndeterminate(false);
				mProgressDialog
						.setProgressNumberFormat(String.format(
								"%sMB/%sMB",
								Utils.convertBytesToMegaBytes(KnoxAppsUpdateService
										.getCurrDownloadSize()),
								Utils.convertBytesToMegaBytes(KnoxAppsUpdateService
										.getTotalDownloadSize())));

				// The bar works in units of 1000 bytes so large sizes fit an int. For example,
				// 52,000,000 of 104,000,000 bytes gives 52000 of 104000, which is 50%.
				mProgressDialog
						.setProgress((int) (KnoxAppsUpdateService
								.getCurrDownloadSize() / 1000));
				mProgressDialog.setMax((int) (KnoxAppsUpdateService
						.getTotalDownloadSize() / 1000));
				mProgressDialog
						.setProgressPercentFormat(NumberFormat
								.getPercentInstance());
				mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getResources().getString(R.string.hide_button),
						new HideButtonListener());
				mProgressDialog.show();
				// Runs right after show because updateDownloadProgressDialog acts only on a dialog
				// that is already showing.
				updateDownloadProgressDialog();
			}
		} else {
			mProgressDialog.setProgressNumberFormat(null);
			mProgressDialog.setProgressPercentFormat(null);
			mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.hide_button),
					new HideButtonListener());
			mProgressDialog.show();
		}
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	private synchronized void updateDownloadProgressDialog() {

		if (null != mProgressDialog && mProgressDialog.isShowing()) {

			if (KnoxAppsUpdateService.getCurrDownloadSize() > 0
					&& KnoxAppsUpdateService.getTotalDownloadSize() > 0) {
				if (KnoxAppsUpdateService.getCurrDownloadSize() == KnoxAppsUpdateService
						.getTotalDownloadSize()) {
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setProgressNumberFormat(null);
					mProgressDialog.setProgressPercentFormat(null);
				} else {
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setProgressNumberFormat(String
							.format("%sMB/%sMB", Utils
									.convertBytesToMegaBytes(KnoxAppsUpdateService
											.getCurrDownloadSize()), Utils
									.convertBytesToMegaBytes(KnoxAppsUpdateService
											.getTotalDownloadSize())));

					mProgressDialog.setProgress((int) (KnoxAppsUpdateService
							.getCurrDownloadSize() / 1000));
					mProgressDialog.setMax((int) (KnoxAppsUpdateService
							.getTotalDownloadSize() / 1000));
					mProgressDialog.setProgressPercentFormat(NumberFormat
							.getPercentInstance());
				}
			}
			mProgressDialog.show();
		}
	}

	/**
	 * Dismisses first so that the dialog's window is gone before the activity finishes.
	 */
	private void finishActivity() {
		dismissProgress();
		finish();
	}

	/**
	 * Checks isShowing first, so the second call from onDestroy after finishActivity does nothing.
	 */
	private void dismissProgress() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
