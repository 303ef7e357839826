/*
 * Callback that receives the KnoxAppsUpdateInfo result when a download check completes.
 */
package com.samsung.knox.appsupdateagent.callbacks;

import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;

public interface DownloadCheckCallBack {

	void onCompletingDownloadCheck(KnoxAppsUpdateInfo updateInfo);

}
