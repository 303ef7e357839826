/*
 * Shared Robolectric fixture for the agent's end-to-end tests. Before each test it builds a fresh
 * Os simulation with container user 100 locked. It installs the agent and two packages at version
 * 12010000, the owner package for user 0 and the container package in user 100, and the server
 * offers newer builds of both. After each test the Os is shut down. The helpers broadcast the
 * start action, read preferences and notifications, open the update notification's dialog, click
 * and settle, and list the server requests.
 */
package com.samsung.knox.appsupdateagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaState;

import com.samsung.knox.appsupdateagent.device.Os;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The agent on a device with one container (100), the update server offering newer builds of an
 * owner package and of a container package, and the OS that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTest {
    protected static final String AGENT = "com.samsung.knox.appsupdateagent";
    protected static final String OWNER_PKG = "com.samsung.knox.kss";
    protected static final String CONTAINER_PKG = "com.sec.knox.switcher";
    protected static final String START = AGENT + ".intent.action.START_KNOX_APPS_UPDATE";

    protected Os os;

    @Before
    public void setUpDevice() throws Exception {
        os = new Os();
        os.device.personas.addPersona(100, PersonaState.LOCKED);
        os.device.install(AGENT, 1201000, 0);
        os.device.install(OWNER_PKG, 12010000, 0);
        os.device.install(CONTAINER_PKG, 12010000, 100);
        // Both offers exceed the installed 12010000, so an update check finds two updates:
        // 12010005 for the owner and 12010007 for the container.
        os.server.offer(OWNER_PKG, 12010005);
        os.server.offer(CONTAINER_PKG, 12010007);
    }

    @After
    public void shutDown() {
        os.shutDown();
    }

    protected SharedPreferences prefs() {
        return Utils.getSharedPref(os.app);
    }

    protected int state() {
        // -99 stands for "nothing stored", kept apart from values the agent writes, such as -1.
        return prefs().getInt("UPDATE_CURRENT_STATE", -99);
    }

    protected void start() {
        // setPackage makes the broadcast explicit, so only the agent's receiver gets it.
        os.broadcast(new Intent(START).setPackage(AGENT));
    }

    protected Notification notification(int id) {
        return shadowOf(os.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /* taps the update-available notification: its dialog, bound to the running service */
    protected AlertDialog tapUpdateNotification() {
        // Notification 100 is the update-available one; the activity its content intent would
        // start is opened and its dialog returned.
        os.open(shadowOf(notification(100).contentIntent).getSavedIntent());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settling after the click lets the work the button queued finish before the caller
        // asserts.
        os.settle();
    }

    protected String asked() {
        // One newline-joined string, so tests can search requests with contains or count them with
        // split.
        return String.join("\n", os.server.requests());
    }
}
