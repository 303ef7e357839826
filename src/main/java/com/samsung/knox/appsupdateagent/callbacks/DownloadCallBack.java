/*
 * Callback that receives a DownloadInfo once a download completes.
 */
package com.samsung.knox.appsupdateagent.callbacks;

import com.samsung.knox.appsupdateagent.data.DownloadInfo;

public interface DownloadCallBack {

	public void onDownloadCompleted(DownloadInfo downloadInfo);
}
