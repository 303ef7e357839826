/*
 * Watches connectivity broadcasts for the update service and reports them through
 * StopUpdateAgentCallBack. When any network is connected, it asks the service to start for the
 * restored connection. When the connection is lost, and only while the service runs for network
 * handling, it sends message 1 to the UI handler and asks the service to stop. The static helpers
 * read the active network from ConnectivityManager; the receiver itself relies on isConnected.
 * registerNetworkConnectivityReceiver must come first, since Android throws
 * IllegalArgumentException when unregistering a receiver that is not registered.
 */
package com.samsung.knox.appsupdateagent.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.samsung.knox.appsupdateagent.callbacks.StopUpdateAgentCallBack;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

/**
 * Follows connectivity changes while the service runs: a new connection resumes the update, a
 * loss during network handling shows the network error and stops it.
 */
public class KnoxAppsUpdateNetworkStateHandler {
    private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
    private boolean KNOX_DEBUG = Utils.getDebugState();

    private StopUpdateAgentCallBack mCallback = null;
    private Context mContext = null;

    /**
     * Reads the network through mContext, the context given to the constructor, rather than the
     * context passed to onReceive.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* the sticky broadcast on registering is the current state, not a change */
            if (isInitialStickyBroadcast())
                return;

            // Any connected network counts here, mobile or not.
            if (isConnected(mContext)) {
                if (KNOX_DEBUG) Logger.write(TAG, "onReceive: connected");
                mCallback.onStartServiceForNetworkConnected();
            } else if (KnoxAppsUpdateService.isServiceRunningForNetworkHandling()) {
                Logger.write(TAG, "onReceive: connection lost");
                // Without a UI handler from Utils, no message is sent, but the service is still
                // asked to stop.
                Handler uiHandler = Utils.getUiHandler();
                if (uiHandler != null)
                    uiHandler.sendEmptyMessage(1);
                mCallback.onStopServiceCalled();
            }
        }
    };

    public KnoxAppsUpdateNetworkStateHandler(StopUpdateAgentCallBack callback, Context context) {
        mCallback = callback;
        mContext = context;
    }

    public void registerNetworkConnectivityReceiver() {
        mContext.registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkConnectivityReceiver() {
        mContext.unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * False when there is no ConnectivityManager or no active network.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True only when the active network is connected and of TYPE_MOBILE; a connected Wi-Fi network
     * gives false.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }
}
