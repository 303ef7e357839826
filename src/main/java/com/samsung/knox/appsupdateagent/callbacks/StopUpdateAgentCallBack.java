/*
 * Callback notified when the service starts for network connection or is stopped.
 */
package com.samsung.knox.appsupdateagent.callbacks;

public interface StopUpdateAgentCallBack {

	void onStartServiceForNetworkConnected();

	void onStopServiceCalled();
}
