/*
 * Acts as a backdrop screen for the update. On creation it shows a background image borrowed from
 * another package when one can be found, then starts KnoxAppsUpdateProgressActivity with
 * FLAG_ACTIVITY_NEW_TASK. It starts that activity again each time a new intent reaches it. The
 * back key only logs, and a static reference to the live instance is kept for getInstance.
 */
package com.samsung.knox.appsupdateagent.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.utils.Logger;

public class KnoxAppsUpdateRecentActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
	 * is alive.
	 */
	private static KnoxAppsUpdateRecentActivity mInstance = null;
	private final String TAG = "KnoxAppsUpdateAgent - "
			+ this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.write(TAG, "onCreate()");
		mInstance = this;
		setContentView(R.layout.knox_update_recent_layout);
		final ImageView bgiv = findViewById(R.id.knox_update_screen_background_img);
		try {
			// The background drawable is looked up by name in another package's resources for user
			// 0. If that package or its drawable is missing, the default layout image stays.
			Resources res = getPackageManager()
					.getResourcesForApplicationAsUser(
							"com.sec.knox.knoxsetupwizardclient", 0);
			int resid = res.getIdentifier("knox_bg_01",
					"drawable", "com.sec.knox.knoxsetupwizardclient");
			// getIdentifier returns 0 when no drawable has that name, so a 0 skips loading and the
			// layout's own image stays.
			Drawable d = resid != 0 ? res.getDrawable(resid, null) : null;

			if (d != null) {
				bgiv.setImageDrawable(d);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.write(TAG, "NameNotFoundException: " + e.toString());
		}

		final Intent intent = new Intent();
		intent.setClassName("com.samsung.knox.appsupdateagent",
				"com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.write(TAG, "onNewIntent()");
		// Runs when an intent reaches the existing instance instead of creating a new one, for
		// example after the Hide button has finished the progress screen, and starts that screen
		// again.
		final Intent in = new Intent();
		in.setClassName("com.samsung.knox.appsupdateagent",
				"com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity");
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
	}

	@Override
	protected void onDestroy() {
		Logger.write(TAG, "onDestroy()");
		mInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		Logger.write(TAG, "onBackPressed()");
	}

	public static KnoxAppsUpdateRecentActivity getInstance() {
		return mInstance;
	}
}
