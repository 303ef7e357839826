/*
 * The start command (README): runs the agent under Robolectric with the device and update-server
 * stand-ins of stubs/scenario.properties (or the file named by -Dscenario), from the
 * START_KNOX_APPS_UPDATE broadcast until nothing is pending, and prints what a person would see.
 * -Danswer=now or -Danswer=later taps the update notification and answers its dialog, and any
 * mobile-data dialog after it, as a person would.
 */
package com.samsung.knox.appsupdateagent.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AgentRunner {
    private final Properties mScenario = new Properties();
    private final List<Dialog> mDialogsShown = new ArrayList<>();
    private Os mOs;
    private int mToastsShown = 0;

    @Test
    public void run() throws Exception {
        try (FileInputStream in = new FileInputStream(System.getProperty("scenario", "stubs/scenario.properties"))) {
            mScenario.load(in);
        }
        mOs = new Os();
        setUp();
        mOs.broadcast(new Intent("com.samsung.knox.appsupdateagent.intent.action.START_KNOX_APPS_UPDATE")
                .setPackage(mOs.app.getPackageName()));
        report("after START_KNOX_APPS_UPDATE");
        String answer = System.getProperty("answer", "");
        Notification available = notification(100);
        if (!answer.isEmpty() && available != null) {
            mOs.open(shadowOf(available.contentIntent).getSavedIntent());
            report("after tapping the notification");
            click((AlertDialog) ShadowDialog.getLatestDialog(),
                    answer.equals("now") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing() && consent.findViewById(R.id.checkbox) != null) {
                report("after answering " + answer);
                ((CheckBox) consent.findViewById(R.id.checkbox)).setChecked(true);
                click((AlertDialog) consent, AlertDialog.BUTTON_POSITIVE);
            }
            report("after answering " + answer);
        }
        mOs.shutDown();
    }

    private void setUp() throws Exception {
        for (String name : mScenario.stringPropertyNames()) {
            if (name.startsWith("packages."))
                for (String[] pkg : pairs(name))
                    mOs.device.install(pkg[0], Integer.parseInt(pkg[1]), Integer.parseInt(name.substring(9)));
        }
        for (String[] container : pairs("containers"))
            mOs.device.personas.addPersona(Integer.parseInt(container[0]), PersonaState.valueOf(container[1]));
        for (String[] offer : pairs("server"))
            mOs.server.offer(offer[0], Integer.parseInt(offer[1]));
        String network = mScenario.getProperty("network", "wifi");
        mOs.device.setNetwork(network.equals("none") ? Device.OFFLINE
                : network.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);
        mOs.device.setFreeStorageMB(Integer.parseInt(mScenario.getProperty("storage.free.mb", "2048")));
        mOs.device.setSalesCode(mScenario.getProperty("sales.code", ""));
        mOs.device.setSimOperator(mScenario.getProperty("sim.operator", ""), mScenario.getProperty("imei"));
    }

    private List<String[]> pairs(String key) {
        List<String[]> pairs = new ArrayList<>();
        for (String item : mScenario.getProperty(key, "").split(","))
            if (!item.isBlank())
                pairs.add(item.trim().split(":"));
        return pairs;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        mOs.settle();
    }

    private Notification notification(int id) {
        return shadowOf(mOs.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private void report(String when) {
        System.out.println("==== " + when);
        for (int id : new int[] {100, 101}) {
            Notification n = notification(id);
            if (n != null)
                System.out.println("notification " + id + ": " + (n.extras.getCharSequence(Notification.EXTRA_TITLE) == null ? "[progress] "
                        + progressText(n.contentView.apply(mOs.app, null))
                        : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() || !mDialogsShown.contains(dialog)) {
                mDialogsShown.add(dialog);
                System.out.println("dialog" + (dialog.isShowing() ? "" : " (closed)") + ": "
                        + shadowOf(dialog).getTitle() + " - " + dialogText(dialog));
            }
        }
        if (ShadowToast.shownToastCount() > mToastsShown)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        mToastsShown = ShadowToast.shownToastCount();
        System.out.println("download size: " + com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService.getTotalDownloadSize() + " bytes");
        List<HashMap<String, Object>> rows = new UpdateDBHelper(mOs.app).getAllUpdateRecords();
        for (HashMap<String, Object> row : (rows == null) ? List.<HashMap<String, Object>>of() : rows)
            System.out.println("DB row: " + row.get("package_name") + " server_version=" + row.get("server_version")
                    + " size=" + row.get("size") + " download_status=" + row.get("download_status")
                    + " installation_status=" + row.get("installation_status"));
        System.out.println("saved state: " + new java.util.TreeMap<>(Utils.getSharedPref(mOs.app).getAll()));
        for (String pkg : new TreeSet<>(List.of(mScenario.getProperty("server", "").replaceAll(":\\d+", "").split(",\\s*"))))
            System.out.println("device: " + pkg + " version " + mOs.device.packages.versionOf(pkg)
                    + " for users " + mOs.device.packages.usersOf(pkg));
        for (int id : mOs.device.personas.getPersonaIds())
            System.out.println("container " + id + ": " + mOs.device.personas.getStateManager(id).getState());
    }

    private static String progressText(View view) {
        return ((TextView) view.findViewById(R.id.message)).getText() + " "
                + ((TextView) view.findViewById(R.id.percentage)).getText();
    }

    private static String dialogText(Dialog dialog) {
        if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null)
            return shadowOf((AlertDialog) dialog).getMessage().toString().replace('\n', ' ');
        TextView message = dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
