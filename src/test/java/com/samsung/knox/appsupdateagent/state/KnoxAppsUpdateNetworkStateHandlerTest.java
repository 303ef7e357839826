/*
 * Tests the connectivity receiver of KnoxAppsUpdateNetworkStateHandler in isolation. Its callback
 * and the Utils UI handler are replaced with recorders that log each call to mCalls, so the tests
 * can check which of start, stop and UI message 1 follow a network change.
 */
package com.samsung.knox.appsupdateagent.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.knox.appsupdateagent.AgentTest;
import com.samsung.knox.appsupdateagent.callbacks.StopUpdateAgentCallBack;
import com.samsung.knox.appsupdateagent.device.Device;
import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class KnoxAppsUpdateNetworkStateHandlerTest extends AgentTest {
    private final List<String> mCalls = new ArrayList<>();
    private KnoxAppsUpdateNetworkStateHandler mHandler;

    @Before
    public void register() {
        // Replaces the agent's UI handler so that messages sent to it are logged instead of
        // handled.
        Utils.setUiHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mCalls.add("ui message " + msg.what);
            }
        });
        mHandler = new KnoxAppsUpdateNetworkStateHandler(new StopUpdateAgentCallBack() {
            @Override
            public void onStartServiceForNetworkConnected() {
                mCalls.add("start");
            }

            @Override
            public void onStopServiceCalled() {
                mCalls.add("stop");
            }
        }, os.app);
    }

    @Test
    public void connectionResumesAndLossWhileRunningStops() {
        mHandler.registerNetworkConnectivityReceiver();
        os.device.setNetwork(ConnectivityManager.TYPE_WIFI);
        os.settle();
        // A connection after registration calls the start callback once.
        assertEquals(List.of("start"), mCalls);

        mCalls.clear();
        os.device.setNetwork(Device.OFFLINE);
        os.settle();
        // A loss is ignored while the service's static flag mServiceRunningForNetworkHandling is
        // false.
        assertEquals("a loss while not running for network handling is ignored", List.of(), mCalls);

        // Sets the service's static flag through reflection; with it true, a loss calls stop and
        // then sends UI message 1.
        ReflectionHelpers.setStaticField(KnoxAppsUpdateService.class, "mServiceRunningForNetworkHandling", true);
        os.device.setNetwork(Device.OFFLINE);
        os.settle();
        assertEquals(List.of("stop", "ui message 1"), mCalls);
        // The flag is static, so it is set back to false before the test ends.
        ReflectionHelpers.setStaticField(KnoxAppsUpdateService.class, "mServiceRunningForNetworkHandling", false);
        mHandler.unregisterNetworkConnectivityReceiver();
    }

    @Test
    public void initialStickyBroadcastIsIgnored() {
        // A sticky broadcast sent before registration is delivered on registration, and the
        // handler must ignore it.
        os.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mHandler.registerNetworkConnectivityReceiver();
        os.settle();
        assertEquals(List.of(), mCalls);
        mHandler.unregisterNetworkConnectivityReceiver();
    }
}
