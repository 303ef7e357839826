/*
 * Callback that receives KnoxAppsPackageInfo results, with separate methods for a regular update
 * check and the self-update check.
 */
package com.samsung.knox.appsupdateagent.callbacks;

import com.samsung.knox.appsupdateagent.data.KnoxAppsPackageInfo;

public interface UpdateCheckCallBack {
	
	public void onCompletingUpdateCheck(KnoxAppsPackageInfo knoxAppsPackageInfo);
	
	public void onCompletingSelfUpdateCheck(KnoxAppsPackageInfo selfKnoxAppsPackageInfo);
}
