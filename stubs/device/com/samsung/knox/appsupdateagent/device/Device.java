/*
 * Stand-in for the device around the agent: its containers (the "persona" service), its installed
 * packages (the "package" binder), and its network, free storage, SIM operator and sales code,
 * set through Robolectric's own shadows.
 */
package com.samsung.knox.appsupdateagent.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PersonaManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileInputStream;
import java.security.KeyStore;

public class Device {
    public static final int OFFLINE = -1;

    public final PersonaManager personas = new PersonaManager();
    public final PackageService packages;
    private final Application mApp;
    private Signature mPlatformSignature;

    public Device(Application app) {
        mApp = app;
        packages = new PackageService(app);
        shadowOf(app).setSystemService("persona", personas);
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packages.asInterface());
        setFreeStorageMB(2048);
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /* installs the package for the users, signed by the platform key */
    public void install(String pkg, int versionCode, int... userIds) throws Exception {
        packages.install(pkg, versionCode, userIds);
        if (!pkg.equals(mApp.getPackageName())) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = versionCode;
            info.signatures = new Signature[] {platformSignature()};
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
    }

    /* the platform key's certificate from the stand-ins' signing key store, read once */
    private Signature platformSignature() throws Exception {
        if (mPlatformSignature == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(UpdateServer.KEYS + "/signers.p12")) {
                keyStore.load(in, UpdateServer.PASSWORD);
            }
            mPlatformSignature = new Signature(keyStore.getCertificate("platform").getEncoded());
        }
        return mPlatformSignature;
    }

    /* ConnectivityManager.TYPE_WIFI, TYPE_MOBILE or OFFLINE; tells registered receivers */
    public void setNetwork(int type) {
        NetworkInfo info = (type == OFFLINE) ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // A plain broadcast, unlike Android, which sends CONNECTIVITY_ACTION sticky; a receiver
        // registered later gets no last value here.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setFreeStorageMB(int megaBytes) {
        int blocksPerMB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, megaBytes * blocksPerMB, megaBytes * blocksPerMB);
    }

    public void setSalesCode(String salesCode) {
        ShadowSystemProperties.override("persist.omc.sales_code", salesCode);
    }

    public void setSimOperator(String operator, String imei) {
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setImei(imei);
    }
}
