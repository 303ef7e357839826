/*
 * Callback that receives download progress as a single long value.
 */
package com.samsung.knox.appsupdateagent.callbacks;

public interface ProgressUpdateCallBack {

	public void onProgressUpdate(long progress);
}
