/*
 * Runs a background service that keeps a fixed set of packages up to date. It first asks a server
 * whether this agent's own package has an update, then checks each listed package in turn, fetches
 * download URLs, downloads the APKs, verifies their signatures and installs them for the owner or
 * for each persona. The stages are chained through the callback interfaces: each asynchronous
 * task's completion method starts the next task, and mAppUpdateCheckCount, mAppUpdateDownloadCount
 * and mAppDownloadCount hold the next list index. Progress is saved in the shared preference
 * UPDATE_CURRENT_STATE (-1, 0, 1, 2, 3) and in UpdateDBHelper rows, so a restarted service resumes
 * through handleUpdateStates. During installation personas are put into an urgent-update state and
 * afterwards restored from states saved in the same preferences.
 */
package com.samsung.knox.appsupdateagent.service;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaNewEvent;
import android.content.pm.PersonaState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.internal.util.ArrayUtils;
import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateMemDialogActivity;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateNetworkDialogUtilActivity;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateNotificationActivity;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateRecentActivity;
import com.samsung.knox.appsupdateagent.callbacks.DownloadCallBack;
import com.samsung.knox.appsupdateagent.callbacks.DownloadCheckCallBack;
import com.samsung.knox.appsupdateagent.callbacks.ProgressUpdateCallBack;
import com.samsung.knox.appsupdateagent.callbacks.StopUpdateAgentCallBack;
import com.samsung.knox.appsupdateagent.callbacks.UpdateCheckCallBack;
import com.samsung.knox.appsupdateagent.data.DownloadInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsPackageInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;
import com.samsung.knox.appsupdateagent.db.UpdateDBHelper;
import com.samsung.knox.appsupdateagent.http.UpdateChecker;
import com.samsung.knox.appsupdateagent.http.UpdateDownloader;
import com.samsung.knox.appsupdateagent.http.UpdateURLFetcher;
import com.samsung.knox.appsupdateagent.state.KnoxAppsUpdateNetworkStateHandler;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnoxAppsUpdateService extends Service implements
        DownloadCallBack, DownloadCheckCallBack, StopUpdateAgentCallBack, UpdateCheckCallBack {

    /**
     * Log tag shared by every Logger call in this class, built from the runtime class name.
     */
    private final String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
    /**
     * Read from Utils once per instance; when false, the Logger calls guarded by it are skipped
     * while the unguarded ones still log.
     */
    private boolean KNOX_DEBUG = Utils.getDebugState();

    /**
     * Obtained in onCreate from the "persona" system service; used to list personas, read and
     * change their states, and check that a user id still exists.
     */
    private PersonaManager mPMs = null;
    NotificationManager mNotificationManager = null;
    /**
     * Builder of the current progress notification; createProgressNotification replaces it, and
     * updateNotificationProgress does nothing while it is still null.
     */
    Notification.Builder mNotificationbuilder = null;

    /**
     * Guards onStartCommand so a second start during the life of the service does not rerun the
     * update flow; only onDestroy clears it.
     */
    private boolean mIsServiceRunning = false;
    /**
     * Token handed to setProcessImportant; the same Binder is passed when raising and when
     * lowering importance, so both calls refer to one request.
     */
    final IBinder mForegroundToken = new Binder();

    /**
     * Returned from onBind so bound clients can reach this instance through
     * getKnoxAppsUpdateService.
     */
    private final IBinder mKnoxAppsUpdateServiceBinder = new KnoxAppsUpdateServiceBinder();
    private KnoxAppsUpdateNetworkStateHandler mKnoxAppsUpdateNetworkStateHandler = null;

    /**
     * Packages to check, keyed by package name; startUpdateCheck takes entries by position in the
     * key set, so the map must stay unchanged while checks are chained.
     */
    HashMap<String, KnoxAppsPackageInfo> mKnoxPkgUpdateCheckList = new HashMap<String, KnoxAppsPackageInfo>();
    /**
     * Entries the server reported as updatable, in check order; getDownloadUrlforUpdates walks it
     * with mAppUpdateDownloadCount.
     */
    List<KnoxAppsUpdateInfo> mKnoxAppsUpdateInfoList = new ArrayList<KnoxAppsUpdateInfo>();
    /**
     * Entries that received a download URL; startAPKDownload walks it with mAppDownloadCount and
     * getTotalAppDownloadSize sums it.
     */
    List<DownloadInfo> mDownloadInfoList = new ArrayList<DownloadInfo>();
    /**
     * Verified APK file for each package name, the input of handleDownloadedApps; in state 2 it is
     * rebuilt from the database rows instead.
     */
    HashMap<String, File> mApkFilesToInstall = new HashMap<String, File>();

    /**
     * Fixed package names that are checked for updates and, when any installation fails, deleted
     * for all users.
     */
    private static final ArrayList<String> mKnoxPackageList = new ArrayList<String>(Arrays.asList(
            "com.samsung.knox.kss",
            "com.samsung.knox.rcp.components",
            "com.samsung.knox.knoxtrustagent",
            "com.sec.knox.shortcutsms",
            "com.sec.knox.containeragent2",
            "com.sec.knox.foldercontainer",
            "com.sec.knox.packageverifier",
            "com.sec.knox.knoxsetupwizardclient",
            "com.sec.knox.switcher",
            "com.sec.knox.bluetooth"
    ));

    /**
     * Static so the static getters can report progress to other components; resetVariables zeroes
     * both, and progressCallback grows mCurrDownloadSize.
     */
    private static long mTotalDownloadSize = 0;
    private static long mCurrDownloadSize = 0;
    /**
     * True while a flow started by handleUpdateStates or checkSelfUpdateAvailable runs; cleared in
     * onDestroy and onStopServiceCalled and read through isServiceRunningForNetworkHandling.
     */
    private static boolean mServiceRunningForNetworkHandling = false;

    /**
     * Next-index counters for the three chained stages; each is post-incremented when a task
     * starts, so after the last start it equals its list's size.
     */
    private int mAppUpdateCheckCount = 0;
    private int mAppUpdateDownloadCount = 0;
    private int mAppDownloadCount = 0;
    /**
     * Counts progress messages held back by sendMessageToHandler since the last forwarded one.
     */
    private int mProgressMessageCount = 0;

    /**
     * Set when resuming from state 1, so onCompletingDownloadCheck goes straight to
     * checkNetworkAndMemory and triggerDownload does not open the progress activity.
     */
    private boolean mSkipNotiForDownload = false;
    /**
     * Custom view of the progress notification, edited in place by updateNotificationProgress and
     * rebuilt by createProgressNotification.
     */
    private RemoteViews remoteview = null;

    UpdateDBHelper mUpdateDBHelper = null;
    UpdateDownloader updateDownloader = null;
    Handler uiHandler = null;
    /**
     * Observers registered during installation, keyed by persona id, so each can be removed once
     * its persona is restored or the service is destroyed.
     */
    private HashMap<Integer, PersonaObserver> mPersonaObservers = new HashMap<Integer, PersonaObserver>();

    /**
     * Receives each downloaded chunk size, adds it to the static running total and asks
     * sendMessageToHandler to report, which throttles how often the UI is updated.
     */
    ProgressUpdateCallBack progressCallback = new ProgressUpdateCallBack() {
        @Override
        public synchronized void onProgressUpdate(long bytesDownloaded) {
            mCurrDownloadSize += bytesDownloaded;
            sendMessageToHandler(1);
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        Logger.write(TAG, "onCreate()");

        // Raises process importance before any work starts; onDestroy lowers it again with the
        // same token.
        setProcessForeground(true);
        // The counters and sizes are partly static and can hold values from an earlier instance,
        // so they are cleared before anything reads them.
        resetVariables();

        mPMs = (PersonaManager) getApplicationContext().getSystemService("persona");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mUpdateDBHelper = new UpdateDBHelper(getApplicationContext());
        // Must run before the next line because it creates mKnoxAppsUpdateNetworkStateHandler; it
        // also re-arms the check alarm each time the service is created.
        registerReceiversAndAlarm();
        mKnoxAppsUpdateNetworkStateHandler.registerNetworkConnectivityReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.write(TAG, "onStartCommand()");

        // A repeated start while a flow is already running only logs and returns, leaving the
        // current flow untouched.
        if (mIsServiceRunning == true) {
            Logger.write(TAG, "onStartCommand(): Service Already Running.");
            return Service.START_REDELIVER_INTENT;
        }

        mIsServiceRunning = true;

        // When Utils.checkFOTA reports true, all stored update rows, downloaded files and the
        // saved stage are discarded, so the flow starts fresh at -1.
        if (Utils.checkFOTA(getApplicationContext())) {
            Logger.write(TAG, "onStartCommand(): FOTA case");
            mUpdateDBHelper.deleteAllUpdateRecords();
            if (getApplicationContext().getFilesDir().exists())
                Utils.deleteRecursive(getApplicationContext().getFilesDir());
            Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
        }

        // Records Utils.VERSION_NAME only when it is set and non-empty; an empty or null value
        // leaves the stored BUILD_VERSION_NAME unchanged.
        if ((Utils.VERSION_NAME != null) && (!Utils.VERSION_NAME.isEmpty())) {
            Utils.getSharedPref(getApplicationContext()).edit().putString("BUILD_VERSION_NAME", Utils.VERSION_NAME).commit();
        }

        // Saved stage of the last run, -1 when nothing was stored; it selects where
        // handleUpdateStates resumes.
        int currentState = Utils.getSharedPref(getApplicationContext()).getInt("UPDATE_CURRENT_STATE", -1);
        Logger.write(TAG, "onStartCommand:currentState: " + currentState);
        boolean isSkipStateCheck = false;
        // The startServiceForUserAdded extra bypasses the lock check below; a null intent leaves
        // the check in force.
        if (intent != null)
            isSkipStateCheck = intent.getBooleanExtra("startServiceForUserAdded", false);

        /* While idle, do not start if all containers are locked */
        if (isSkipStateCheck || canUpdateServiceStarted(currentState)) {

            handleUpdateStates(currentState);

        } else {

            if (KNOX_DEBUG) Logger.write(TAG, "onStartCommand:SuperLock");
            resetVariables();
            stopKnoxUpdateService();
        }

        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // the process is killed, and together with the saved stage this lets the flow resume.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mKnoxAppsUpdateServiceBinder;
    }

    /**
     * Local binder that hands the running service object to clients through
     * getKnoxAppsUpdateService.
     */
    public class KnoxAppsUpdateServiceBinder extends Binder{
        /**
         * Get the KnoxAppsUpdateService instance
         */
        public KnoxAppsUpdateService getKnoxAppsUpdateService(){
            return KnoxAppsUpdateService.this;
        }
    }

    /**
     * Raises or lowers process importance through setProcessImportant on API 18 (JELLY_BEAN_MR2)
     * and later; on older releases it does nothing, and a RemoteException is only logged.
     */
    private void setProcessForeground(boolean flag){
        if (KNOX_DEBUG) Logger.write(TAG, "setProcessForeground: " + flag + " Build.VERSION.SDK_INT = "+ Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                ActivityManagerNative.getDefault().setProcessImportant(mForegroundToken,
                        android.os.Process.myPid(), flag, TAG);
            } catch (RemoteException e) {
                Logger.write(TAG, "setProcessForeground-Excp: " + e.toString());
            }
        }
    }

    /**
     * Cancels notification 100, the id shared by the update-available and progress notifications,
     * then stops the service; the completion notification uses 101 and stays visible.
     */
    public synchronized void stopKnoxUpdateService() {
        if (KNOX_DEBUG) Logger.write(TAG, "stopKnoxUpdateService()");

        mNotificationManager.cancel(100);

        stopSelf();
    }

    @Override
    public void onDestroy() {
        Logger.write(TAG, "onDestroy()");

        mIsServiceRunning = false;
        // Static, so it must be cleared here or it would still read true after this instance is
        // gone.
        mServiceRunningForNetworkHandling = false;
        // Sends message 2 to the download handler, the same message doPostInstallationWork sends
        // when installation ends.
        if (Utils.getDownloadHandler() != null)
            Utils.getDownloadHandler().sendEmptyMessage(2);
        if (KnoxAppsUpdateRecentActivity.getInstance() != null)
            KnoxAppsUpdateRecentActivity.getInstance().finish();
        resetVariables();
        mUpdateDBHelper = null;
        // Unregisters the connectivity receiver that onCreate registered.
        mKnoxAppsUpdateNetworkStateHandler.unregisterNetworkConnectivityReceiver();
        // Observers left over from an unfinished installation are unregistered, so no persona
        // callbacks reach a destroyed service.
        if((mPersonaObservers != null) && (!mPersonaObservers.isEmpty())) {
            Set<Integer> keySet = mPersonaObservers.keySet();
            for (Integer key : keySet) {
                PersonaObserver observer = mPersonaObservers.get(key);
                if( observer != null) {
                    observer.unregisterPersonaObserver();
                }
            }
            mPersonaObservers.clear();
        }

        setProcessForeground(false);

        super.onDestroy();
    }

    /**
     * Read by other components to show download progress; both values belong to the current flow
     * and return to 0 in resetVariables.
     */
    public static long getCurrDownloadSize() {
        return mCurrDownloadSize;
    }

    public static long getTotalDownloadSize() {
        return mTotalDownloadSize;
    }

    public static boolean isServiceRunningForNetworkHandling() {
        return mServiceRunningForNetworkHandling;
    }

    /**
     * Clears all per-flow counters, lists and static sizes. It runs at creation, before a fresh
     * self check, when the lock check refuses a start, on a network restart, before restarting
     * after a 400 or 403 download response, and in onDestroy.
     */
    private void resetVariables() {
        if (KNOX_DEBUG) Logger.write(TAG, "resetVariables()");
        mAppUpdateCheckCount = 0;
        mAppUpdateDownloadCount = 0;
        mAppDownloadCount = 0;
        mProgressMessageCount = 0;
        mKnoxPkgUpdateCheckList.clear();
        mKnoxAppsUpdateInfoList.clear();
        mDownloadInfoList.clear();
        mApkFilesToInstall.clear();
        mCurrDownloadSize = 0;
        mTotalDownloadSize = 0;
        mSkipNotiForDownload = false;
    }

    /**
     * Arms the next check alarm, creates the UI handler and publishes it through Utils so other
     * components can post toasts and dialog requests, then creates the network state handler with
     * this service passed in.
     */
    private void registerReceiversAndAlarm() {
        setUpdateCheckAlarm();

        uiHandler = new UIHandler();
        Utils.setUiHandler(uiHandler);
        mKnoxAppsUpdateNetworkStateHandler = new KnoxAppsUpdateNetworkStateHandler(this, getApplicationContext());
    }

    private boolean isNetworkConnected() {
        return KnoxAppsUpdateNetworkStateHandler.isConnected(getApplicationContext());
    }

    /**
     * Dispatches on the saved stage. -1 and 0 begin with the self check; 1 reruns all checks and
     * downloads without the available notification; 2 installs rows that were already downloaded;
     * 3 clears rows and files. Any other value does nothing and leaves the service running.
     */
    private void handleUpdateStates(int updateState) {
        switch(updateState)
        {
            case -1:
            case 0:
            {
                // Without a network the stage is reset to -1 and the service stops, so the next
                // start begins again from the self check.
                if (isNetworkConnected())
                    checkSelfUpdateAvailable();
                else {
                    // No network: reset the state and wait for the next check
                    Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                    stopKnoxUpdateService();
                }
                break;
            }

            case 1:
            {
                // Resumes an interrupted download: the update-available notification is skipped,
                // and once URLs are fetched checkNetworkAndMemory runs directly.
                mSkipNotiForDownload = true;
                mServiceRunningForNetworkHandling = true;
                beginUpdateCheck();
                break;
            }

            case 2: {
                mServiceRunningForNetworkHandling = true;
                // Rebuilds the install list from the rows that were downloaded (download_status 1)
                // but not installed (installation_status other than 1), expecting each APK at
                // getFilesDir()/<package>.apk. Example: a row for package p with statuses 1 and 0
                // maps p to files/p.apk.
                ArrayList<HashMap<String, Object>> apkList = mUpdateDBHelper.getAllUpdateRecords();
                if(apkList != null) {
                    for(HashMap<String, Object> apkListMap: apkList) {
                        if(apkListMap != null) {
                            int installStatus = (Integer) apkListMap.get("installation_status");
                            int downloadStatus = (Integer) apkListMap.get("download_status");
                            if((installStatus != 1)
                                    && (downloadStatus == 1)) {
                                String pkgName = (String) apkListMap.get("package_name");
                                Logger.write(TAG, "handleUpdateStates:AddingPkgtoInstallList:pkgName: " + pkgName);
                                mApkFilesToInstall.put(pkgName, new File(getFilesDir() + File.separator + pkgName + ".apk"));
                            }
                        }
                    }
                }
                if(mApkFilesToInstall.size() > 0) {
                    createProgressNotification(getResources().getString(R.string.knox_apps_update_installing_notification_msg));
                    handleDownloadedApps();
                }
                break;
            }

            // Final cleanup after installation: rows and downloaded files are deleted, the stage
            // returns to -1 and the service stops.
            case 3: {
                mServiceRunningForNetworkHandling = true;
                mUpdateDBHelper.deleteAllUpdateRecords();
                Utils.deleteRecursive(getApplicationContext().getFilesDir());
                Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                stopKnoxUpdateService();
                break;
            }

            default:
                break;

        }
    }

    /**
     * Checks this agent's own package first. Stage 0 is saved before the asynchronous check, so a
     * restart during it repeats the self check. If the owner-side package info cannot be read, the
     * service stops without changing the stage.
     */
    private void checkSelfUpdateAvailable() {
        mServiceRunningForNetworkHandling = true;
        resetVariables();
        PackageInfo pkgInfo = Utils.getPackagesInfoAsUser(this.getPackageName(), UserHandle.USER_OWNER);
        if (pkgInfo == null)
            stopKnoxUpdateService();
        else {
            Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", 0).commit();
            KnoxAppsPackageInfo knoxPkgInfo = new KnoxAppsPackageInfo(pkgInfo.packageName, Integer.toString(pkgInfo.versionCode), pkgInfo.versionName, null, null, 1);
            UpdateChecker updateCheck = new UpdateChecker(this, getApplicationContext());
            updateCheck.execute(knoxPkgInfo);
        }
    }

    /**
     * Builds the check list from the listed packages installed for the owner; if none is installed
     * the service stops without touching the saved stage.
     */
    private void beginUpdateCheck() {
        mKnoxPkgUpdateCheckList = getKnoxAppUpdateList();
        if (mKnoxPkgUpdateCheckList != null && mKnoxPkgUpdateCheckList.size() > 0)
            startUpdateCheck();
        else {
            if (KNOX_DEBUG) Logger.write(TAG, "onStartCommand(): No Knox Package found to Update.");
            stopKnoxUpdateService();
        }
    }

    /**
     * Collects owner-side package info for each name in mKnoxPackageList that is installed, keyed
     * by package name; missing packages are left out, so the map can be empty but is never null.
     */
    private HashMap<String, KnoxAppsPackageInfo> getKnoxAppUpdateList() {
        if (KNOX_DEBUG) Logger.write(TAG, "getKnoxAppUpdateList()");
        HashMap<String, KnoxAppsPackageInfo> knoxAppsPackageInfo = new HashMap<String, KnoxAppsPackageInfo>();
        for (String pkgName : mKnoxPackageList) {
            PackageInfo pkgInfo = Utils.getPackagesInfoAsUser(pkgName, UserHandle.USER_OWNER);
            if (pkgInfo != null) {
                KnoxAppsPackageInfo knoxPkgInfo = new KnoxAppsPackageInfo(pkgInfo.packageName, Integer.toString(pkgInfo.versionCode), pkgInfo.versionName, null, null, 1);
                if (KNOX_DEBUG) Logger.write(TAG, "getKnoxAppUpdateList:pkgName: " + pkgName + " is available ");
                knoxAppsPackageInfo.put(pkgInfo.packageName, knoxPkgInfo);
            }
        }
        return knoxAppsPackageInfo;
    }

    /**
     * Starts one UpdateChecker for the entry at position mAppUpdateCheckCount and advances the
     * counter; onCompletingUpdateCheck calls back here until the counter reaches the map size, so
     * one check runs at a time. Example: with three packages, positions 0, 1 and 2 are checked and
     * the counter ends at 3.
     */
    private void startUpdateCheck() {
        Logger.write(TAG, "startUpdateCheck()");
        UpdateChecker updateCheck = new UpdateChecker(this, getApplicationContext());
        updateCheck.execute(mKnoxPkgUpdateCheckList.get(mKnoxPkgUpdateCheckList.keySet().toArray()[mAppUpdateCheckCount++]));
    }

    @Override
    public void onCompletingSelfUpdateCheck(KnoxAppsPackageInfo knoxPkgInfo) {
        Logger.write(TAG, "onCompletingSelfUpdateCheck()");
        if (knoxPkgInfo != null) {
            int responseCode = knoxPkgInfo.getHttpResponseCode();
            if (responseCode == 0) {
                KnoxAppsUpdateInfo updateInfo = knoxPkgInfo.getKnoxAppsUpdateInfo();
                String pkgName = knoxPkgInfo.getPackageName();
                // A missing update info is mapped to result code 3, so parseInt always gets a
                // number and the branch below treats it as no update.
                String appStoreResultCode = (updateInfo == null) ?
                        Integer.toString(3) : updateInfo.getResultCode();
                if (Integer.parseInt(appStoreResultCode) == 2) {
                    if (KNOX_DEBUG) Logger.write(TAG, "onCompletingSelfUpdateCheck:UpdateAvailable Pkg: " + pkgName);
                    stopKnoxUpdateService();
                } else {
                    if (KNOX_DEBUG) Logger.write(TAG, "onCompletingSelfUpdateCheck:No Update for Pkg: " + pkgName + " ,So, start normal update checks.");
                    beginUpdateCheck();
                }
            } else {
                Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                stopKnoxUpdateService();
            }
        } else {
            Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
            stopKnoxUpdateService();
        }
    }

    @Override
    public void onCompletingUpdateCheck(KnoxAppsPackageInfo knoxPkgInfo) {
        if ( knoxPkgInfo != null) {
            int responseCode = knoxPkgInfo.getHttpResponseCode();
            if (responseCode == 0) {
                KnoxAppsUpdateInfo updateInfo = knoxPkgInfo.getKnoxAppsUpdateInfo();
                String pkgName = knoxPkgInfo.getPackageName();
                String appStoreResultCode = (updateInfo == null) ?
                        Integer.toString(3) : updateInfo.getResultCode();
                if ((Integer.parseInt(appStoreResultCode)
                        == 2)
                        && (Utils.checkVersion(knoxPkgInfo, getApplicationContext()))) {
                    if(KNOX_DEBUG) Logger.write(TAG, "onCompletingUpdateCheck:UpdateAvailable Pkg: " + pkgName);
                    mKnoxAppsUpdateInfoList.add(updateInfo);
                } else if(KNOX_DEBUG) Logger.write(TAG, "onCompletingUpdateCheck:No Update for Pkg: " + pkgName);
                // startUpdateCheck has already advanced the counter, so a size greater than the
                // count means entries are still unchecked.
                if (mKnoxPkgUpdateCheckList.size() > mAppUpdateCheckCount)
                    startUpdateCheck();
                else if(mKnoxAppsUpdateInfoList.size() > 0)
                    getDownloadUrlforUpdates();
                else {
                    Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                    stopKnoxUpdateService();
                }
            } else {
                Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                showMsgAndStopService();
            }
        } else {
            Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
            showMsgAndStopService();
        }
    }

    /**
     * Fetches the download URL for the next updatable entry; onCompletingDownloadCheck calls back
     * here until mAppUpdateDownloadCount reaches the list size.
     */
    private void getDownloadUrlforUpdates() {
        Logger.write(TAG, "getDownloadUrlforUpdates()");
        UpdateURLFetcher updateURLFetch = new UpdateURLFetcher(this, getApplicationContext());
        updateURLFetch.execute(mKnoxAppsUpdateInfoList.get(mAppUpdateDownloadCount++));
    }

    @Override
    public void onCompletingDownloadCheck(KnoxAppsUpdateInfo knoxUpdateInfo) {
        if (knoxUpdateInfo != null) {
            int responseCode = knoxUpdateInfo.getHttpResponseCode();
            if (responseCode == 0) {
                DownloadInfo downLoadInfo = knoxUpdateInfo.getDownloadInfo();
                String pkgName = knoxUpdateInfo.getAppId();
                String appStoreResultCode = (downLoadInfo == null) ?
                        Integer.toString(3) : downLoadInfo.getResultCode();
                if (Integer.parseInt(appStoreResultCode)
                        == 1) {
                    if (KNOX_DEBUG)
                        Logger.write(TAG, "onCompletingDownloadCheck:DowloadAvailable Pkg: " + pkgName);
                    mDownloadInfoList.add(downLoadInfo);
                    addDownloadAvailableRecordtoDB(downLoadInfo);
                } else if(KNOX_DEBUG)
                    Logger.write(TAG, "onCompletingDownloadCheck:No Download URL for Pkg: " + pkgName);
                if (mKnoxAppsUpdateInfoList.size() > mAppUpdateDownloadCount)
                    getDownloadUrlforUpdates();
                else if (mDownloadInfoList.size() > 0) {
                    // Must be set before checkNetworkAndMemory, which compares it with free
                    // memory, and before the progress updates use it as the 100 percent mark.
                    mTotalDownloadSize = getTotalAppDownloadSize();
                    if (mSkipNotiForDownload)
                        checkNetworkAndMemory();
                    else
                        if(isNetworkConnected()) createUpdateAvailableNotification();
                } else
                    stopKnoxUpdateService();
            } else
                showMsgAndStopService();
        } else
            showMsgAndStopService();
    }

    /**
     * Sums the content sizes, stored as decimal strings, of all entries that have a download URL;
     * e.g. "1048576" and "2097152" give 3145728 bytes. A size that is not a valid int throws
     * NumberFormatException.
     */
    public long getTotalAppDownloadSize() {
        long size = 0;
        for(DownloadInfo downloadInfo : mDownloadInfoList)
            size += Integer.parseInt(downloadInfo.getContentSize());
        return size;
    }

    /**
     * Returns the field itself rather than a copy, so callers see later changes to the list.
     */
    public List<DownloadInfo> getFinalKnoxAppUpdateList() {
        return mDownloadInfoList;
    }

    /**
     * Starts the download stage. Outside the resume path it opens the progress activity, and a
     * failure to start it is only logged. It posts the progress notification when connected, saves
     * stage 1 so a restart resumes downloading, and starts the first download.
     */
    public void triggerDownload() {
        Logger.write(TAG, "triggerDownload()");
        if (!mSkipNotiForDownload) {
            Intent intent = new Intent();
            intent.setClassName("com.samsung.knox.appsupdateagent",
                    "com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                Logger.write(TAG, "startActivityKnoxAppsUpdate Exception: " + e.toString());
            }
        }
        if (isNetworkConnected()) {
            // The empty text is later replaced by updateNotificationProgress with the megabyte
            // counts.
            createProgressNotification("");
        }
        Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", 1).commit();
        startAPKDownload();
    }

    /**
     * The downloader is kept in a field so onStartServiceForNetworkConnected can tell whether a
     * download task is still running; the counter is post-incremented, so during the callback the
     * current entry is at mAppDownloadCount - 1.
     */
    private void startAPKDownload() {
        Logger.write(TAG, "startAPKDownload()");
        updateDownloader = new UpdateDownloader(this, progressCallback, getApplicationContext());
        updateDownloader.execute(mDownloadInfoList.get(mAppDownloadCount++));
    }

    @Override
    public void onDownloadCompleted(DownloadInfo downloadInfo) {

        if (KNOX_DEBUG) Logger.write(TAG, "onDownloadCompleted()");

        if (downloadInfo != null){
            int responseCode = downloadInfo.getHttpResponseCode();
            String responseMsg = downloadInfo.getHttpResponseMsg();
            if (responseCode == 0) {

                String appName = downloadInfo.getProductName();
                File apkFile = downloadInfo.getDownloadedApkFile();
                if (KNOX_DEBUG) Logger.write(TAG, "onDownloadCompleted:appName: " + appName);
                // mAppDownloadCount - 1 is the index of the entry whose download just finished,
                // because startAPKDownload post-increments the counter.
                if (isApkSignatureValid(apkFile.getAbsolutePath(), downloadInfo.getSignature())
                        && Utils.validatePkgSignatures(mDownloadInfoList.get(mAppDownloadCount - 1).getAppId(), getApplicationContext())) {
                    mApkFilesToInstall.put(downloadInfo.getAppId(), downloadInfo.getDownloadedApkFile());
                    addDownloadedRecordtoDB(downloadInfo.getAppId(), 1);
                    if (mDownloadInfoList.size() > mAppDownloadCount)
                        startAPKDownload();
                    else if(mApkFilesToInstall.size() > 0) {
                        // Sends message 1 to the download handler and draws a final progress
                        // update with the current counts before notification 100 is replaced with
                        // the installing message.
                        if (Utils.getDownloadHandler() != null)
                            Utils.getDownloadHandler().sendEmptyMessage(1);
                        updateNotificationProgress(mTotalDownloadSize, mCurrDownloadSize,
                                100);
                        createProgressNotification(getResources().getString(R.string.knox_apps_update_installing_notification_msg));
                        // Saved before installation starts, so a restart resumes through case 2 of
                        // handleUpdateStates using the database rows.
                        Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", 2).commit();
                        mSkipNotiForDownload = false;
                        handleDownloadedApps();
                    } else
                        stopKnoxUpdateService();
                } else {
                    mUpdateDBHelper.deleteAllUpdateRecords();
                    Utils.deleteRecursive(getApplicationContext().getFilesDir());
                    Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
                    showMsgAndStopService();
                }
            }else {
                // The response message is compared as text with the status numbers, e.g. "403"
                // matches HTTP_FORBIDDEN; it has to be non-null on this path.
                if(responseMsg.equalsIgnoreCase(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN)) || responseMsg.equalsIgnoreCase(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST))) {
                    if (KNOX_DEBUG)
                        Logger.write(TAG, "onDownloadCompleted:restarting for URL timeout");
                    resetVariables();
                    mUpdateDBHelper.deleteAllUpdateRecords();
                    // Starting over at stage 1 fetches fresh URLs, and because stage 1 sets
                    // mSkipNotiForDownload, the download resumes without posting the available
                    // notification.
                    handleUpdateStates(1);
                } else
                    showMsgAndStopService();
            }
        }
        else
            showMsgAndStopService();
    }

    /**
     * Installs every APK in mApkFilesToInstall on a new thread, because each install blocks for up
     * to three minutes waiting for its result. Personas are put into the urgent-update state first
     * and restored afterwards. If any row still has an installation status other than 1, every
     * package in mKnoxPackageList is deleted for all users and the failure path runs.
     */
    private void handleDownloadedApps() {

        Logger.write(TAG, "installDownloadedApps()");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doPreInstallationWork();
                Iterator<Map.Entry<String, File>> it = mApkFilesToInstall.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, File> entry = it.next();
                    String pkgName = entry.getKey();
                    String apkFile = entry.getValue().getAbsolutePath();
                    // Targets are the persona ids plus owner id 0, sorted ascending and recomputed
                    // for each package; e.g. personas {150, 100} give {0, 100, 150}.
                    int[] installAppstoIds = ArrayUtils.appendInt(mPMs.getPersonaIds(), 0);
                    Arrays.sort(installAppstoIds);
                    // Per the check below, a package present for the owner is installed only for
                    // ids that are not persona ids, and any other package only for persona ids.
                    boolean isOwnerSideApp = Utils.isAppAvailableInUser(pkgName, UserHandle.USER_OWNER);
                    int installStatus = 1;
                    for (int i = 0; i < installAppstoIds.length; i++)
                    {
                        int userIdtoInstallApp = installAppstoIds[i];

                        /* skip Knox users that no longer exist */
                        if (PersonaManager.isKnoxId(userIdtoInstallApp)
                                && !mPMs.exists(userIdtoInstallApp))
                            continue;

                        if ((isOwnerSideApp && PersonaManager.isKnoxId(userIdtoInstallApp))
                                || (!isOwnerSideApp && !PersonaManager.isKnoxId(userIdtoInstallApp))) {
                            if (KNOX_DEBUG) Logger.write(TAG, "isAppAvailableInUser:pkgName : " + pkgName + " Skip installing for user " + userIdtoInstallApp);
                            continue;
                        }

                        /* skip containers that are locked, being removed or compromised */
                        if (PersonaManager.isKnoxId(userIdtoInstallApp)) {
                            PersonaManager.StateManager sManager =
                                    mPMs.getStateManager(userIdtoInstallApp);
                            if (sManager.inState(PersonaState.SUPER_LOCKED)
                                    || sManager.inState(PersonaState.LICENSE_LOCKED)
                                    || sManager.inState(PersonaState.ADMIN_LOCKED)
                                    || sManager.inState(PersonaState.ADMIN_LICENSE_LOCKED)
                                    || sManager.inState(PersonaState.TERMINUS)
                                    || sManager.inState(PersonaState.DELETING)
                                    || sManager.inState(PersonaState.TIMA_COMPROMISED))
                                continue;
                        }

                        // Kept when installPackageAsUser throws, so a RemoteException counts as a
                        // failed install for that user.
                        int result = PackageManager.INSTALL_FAILED_INTERNAL_ERROR;

                        try {
                            result = installPackageAsUser(apkFile,
                                    userIdtoInstallApp, PackageManager.INSTALL_REPLACE_EXISTING);
                        } catch (RemoteException e) {
                           Logger.write(TAG, "installPackageAsUser:Excp: " + e.toString());
                        }

                        /* a failure for one user stays recorded for the package */
                        if (installStatus == 1)
                            installStatus = result;
                        // The row is written after each user, so it ends with the first non-1
                        // result, or 1 if every attempt succeeded; e.g. results 1, -4, 1 write 1,
                        // -4, -4. If every target is skipped, nothing is written and the row keeps
                        // its initial 0, which checkIfApkInstallFailed treats as not installed.
                        addInstallRecordtoDB(pkgName, installStatus);

                    }
                }
                if (!checkIfApkInstallFailed())
                    doPostInstallationWork(true);
                else {
                    for (String packageName : mKnoxPackageList) {
                        deletePackageAsUser(packageName, UserHandle.USER_ALL,
                                PackageManager.DELETE_ALL_USERS);
                    }
                    doPostInstallationWork(false);
                }

            }
        };

        new Thread(runnable).start();
    }

    /**
     * Installs one APK for one user through a package installer session. The file is copied into a
     * full-install session created for userId, the session is committed with obs as its status
     * receiver, and the thread waits on obs. It returns the status from the callback, or
     * INSTALL_FAILED_CONTAINER_ERROR if copying fails or no result arrives.
     */
    public int installPackageAsUser(String apkFile, int userId, int installFlags) throws RemoteException {

        if (KNOX_DEBUG) Logger.write(TAG, "installPackageAsUser:apkFile: " + apkFile + ", to userId: " + userId);

        PackageInstallObserver obs = new PackageInstallObserver();

        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags = installFlags;
        IPackageInstaller installer = pm.getPackageInstaller();
        // createSession returns a session id that openSession turns into a writable session; a
        // RemoteException from either call propagates to the caller.
        IPackageInstallerSession session = installer.openSession(
                installer.createSession(params, getPackageName(), null, userId));
        // Length -1 lets the session accept a stream of unknown size; try-with-resources closes
        // both streams before commit is reached.
        try (InputStream in = new FileInputStream(apkFile);
                OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(
                        session.openWrite(new File(apkFile).getName(), 0, -1))) {
            FileUtils.copy(in, out);
        } catch (IOException e) {
            Logger.write(TAG, "installPackageAsUser:Excp: " + e.toString());
            // Returns before commit, leaving the session uncommitted and reporting the observer's
            // default result.
            return obs.result;
        }
        session.commit(new IntentSender((IIntentSender) obs), false);

        synchronized (obs) {

            while (!obs.finished) {
                try {
                    // Waits at most 180000 ms (three minutes); finished is set afterwards, so one
                    // completed wait ends the loop whether the callback arrived or not, while an
                    // interrupt skips that and waits again.
                    obs.wait(180000L);
                    obs.finished = true;
                } catch (InterruptedException e) {
                    Logger.write(TAG, "installPackageAsUser:Excp: " + e.toString());
                }
            }
            return obs.result;
        }
    }

    /**
     * Uninstalls through IPackageManager and blocks until packageDeleted reports, with no timeout.
     * It returns the reported code, or -1 if any exception occurs.
     */
    private int deletePackageAsUser(String packageName, int userId, int flags) {

        if (KNOX_DEBUG) Logger.write(TAG, "deletePackageAsUser:packageName: " + packageName + ", from userId: " + userId);
        int result = -1;

        try {
            IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));

            PackageDeleteObserver obs = new PackageDeleteObserver();

            pm.deletePackageAsUser(packageName, PackageManager.VERSION_CODE_HIGHEST, obs, userId, flags);

            synchronized (obs) {

                while (!obs.finished) {
                    try {
                        obs.wait();
                    } catch (InterruptedException e) {
                        Logger.write(TAG, "deletePackageAsUser:Excp: " + e.toString());
                    }
                }
            }
            result = obs.result;
        } catch (Exception e) {
            Logger.write(TAG, "deletePackageAsUser:Excp: " + e.toString());
        }
        return result;

    }

    /**
     * Receives the uninstall result and wakes the thread waiting in deletePackageAsUser; both
     * fields are written under the observer's lock.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        boolean finished;
        int result;

        @Override
        public void packageDeleted(String packageName, int returnCode) {

            synchronized (this) {
                finished = true;
                result = returnCode;

                notifyAll();
            }
        }
    }

    /**
     * Serves as the IntentSender passed to session.commit. The installer's status intent arrives
     * in send, which stores EXTRA_LEGACY_STATUS (keeping the current value if the extra is absent)
     * and wakes the waiting thread.
     */
    private class PackageInstallObserver extends IIntentSender.Stub {

        boolean finished;
        int result = PackageManager.INSTALL_FAILED_CONTAINER_ERROR;

        @Override
        public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken,
                IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {

            synchronized (this) {
                finished = true;
                result = intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, result);

                notifyAll();
            }

        }
    }

    /**
     * Switches to the owner home, then registers an observer for each persona. For each persona
     * that is not locked, being deleted or compromised, it stores the current state under the
     * persona id in shared preferences and fires URGENT_UPDATE. The observers keep the stored
     * state current during installation, and doPostInstallationWork restores each persona from it.
     */
    private void doPreInstallationWork() {
        if (KNOX_DEBUG) Logger.write(TAG, "doPreInstallationWork()");
        // switch to owner container
        mPMs.launchPersonaHome(UserHandle.USER_OWNER);
        List<PersonaInfo> pInfos = mPMs.getPersonas(true);

        if ((pInfos != null) && (pInfos.size() > 0)) {
            for(PersonaInfo personaInfo : pInfos) {
                int pId = personaInfo.id;
                // Registered before the state filter, so skipped personas get an observer too;
                // doPostInstallationWork or onDestroy unregisters them.
                registerPersonaObserver(pId);
                PersonaManager.StateManager sManager = mPMs.getStateManager(pId);
                if (sManager.inState(PersonaState.SUPER_LOCKED)
                        || sManager.inState(PersonaState.LICENSE_LOCKED)
                        || sManager.inState(PersonaState.ADMIN_LOCKED)
                        || sManager.inState(PersonaState.ADMIN_LICENSE_LOCKED)
                        || sManager.inState(PersonaState.TERMINUS)
                        || sManager.inState(PersonaState.DELETING)
                        || sManager.inState(PersonaState.TIMA_COMPROMISED))
                    continue;

                PersonaState currentState = sManager.getState();
                Utils.getSharedPref(getApplicationContext()).edit().putString(Integer.toString(pId), currentState.toString()).commit();
                sManager.fireEvent(PersonaNewEvent.URGENT_UPDATE);
            }
        }
    }

    /**
     * Saves stage 3, broadcasts the mode switch, and fires a restore event for each usable persona
     * based on its stored state, or LOCKED when none was stored. It then closes the download UI,
     * removes notification 100, shows the completion notification or the failure toast, and
     * finishes through handleUpdateStates(3).
     */
    private void doPostInstallationWork(boolean status) {
        if (KNOX_DEBUG) Logger.write(TAG, "doPostInstallationWork()");

        // Saved first, so if the process dies from here on, a restart goes straight to the cleanup
        // in case 3.
        Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", 3).commit();
        startKnoxModeSwitcher();
        List<PersonaInfo> pInfos = mPMs.getPersonas(true);

        if ((pInfos != null) && (pInfos.size() > 0)) {
            for(PersonaInfo personaInfo : pInfos) {
                int pId = personaInfo.id;
                PersonaManager.StateManager sManager = mPMs.getStateManager(pId);
                if (sManager.inState(PersonaState.SUPER_LOCKED)
                        || sManager.inState(PersonaState.LICENSE_LOCKED)
                        || sManager.inState(PersonaState.ADMIN_LOCKED)
                        || sManager.inState(PersonaState.ADMIN_LICENSE_LOCKED)
                        || sManager.inState(PersonaState.TERMINUS)
                        || sManager.inState(PersonaState.DELETING)
                        || sManager.inState(PersonaState.TIMA_COMPROMISED)) {
                    unregisterPersonaObserver(pId);
                    continue;
                }
                // Unregistered before the restore event fires, because the observer would
                // otherwise react to the resulting ACTIVE or LOCKED state by firing URGENT_UPDATE
                // again and overwriting the stored state.
                unregisterPersonaObserver(pId);
                // PersonaState.valueOf needs the same text that toString wrote in
                // doPreInstallationWork or onStateChange; a string naming no constant throws
                // IllegalArgumentException.
                String previousStateStr = Utils.getSharedPref(getApplicationContext()).getString(Integer.toString(pId), "LOCKED");
                mPMs.getStateManager(personaInfo.id).fireEvent(
                        getPersonaEventForPersonaState(PersonaState.valueOf(previousStateStr), pId));
            }
        }

        if (Utils.getDownloadHandler() != null)
            Utils.getDownloadHandler().sendEmptyMessage(2);

        if (KnoxAppsUpdateRecentActivity.getInstance() != null)
            KnoxAppsUpdateRecentActivity.getInstance().finish();

        mNotificationManager.cancel(100);
        // This runs on the installation thread, so the failure toast is posted to uiHandler rather
        // than shown here.
        if(status)
            createUpdateCompletedNotification();
        else
            uiHandler.sendEmptyMessage(2);
        handleUpdateStates(3);
    }

    /**
     * Scans every database row, and any installation_status other than 1 marks a failure; e.g.
     * rows with 1 and 0 return true. A null row list counts as no failure.
     */
    private boolean checkIfApkInstallFailed() {
        Logger.write(TAG, "checkIfApkInstallFailed()");
        boolean isNotInstalled = false;
        ArrayList<HashMap<String, Object>> apkList = mUpdateDBHelper.getAllUpdateRecords();
        if(apkList != null) {
            for(HashMap<String, Object> apkListMap: apkList) {
                if(apkListMap != null) {
                    int installStatus = (Integer) apkListMap.get("installation_status");
                    if(installStatus != 1)
                        isNotInstalled = true;
                }
            }
            return isNotInstalled;
        }
        return false;
    }

    /**
     * Creates the row for one package at the URL stage with download and installation status 0 and
     * device_version -1; the later helpers update the row by package name.
     */
    private void addDownloadAvailableRecordtoDB(DownloadInfo downloadInfo) {
        if (KNOX_DEBUG) Logger.write(TAG, "addDownloadAvailableRecordtoDB()");

        ContentValues cv  = new ContentValues();
        cv.put("name", downloadInfo.getProductName());
        cv.put("package_name", downloadInfo.getAppId());
        cv.put("size", downloadInfo.getContentSize());
        cv.put("device_version", Integer.valueOf(-1));
        cv.put("server_version", downloadInfo.getAppVersionCode());
        cv.put("server_apk_sign", downloadInfo.getSignature());
        cv.put("download_status", Integer.valueOf(0));
        cv.put("installation_status", Integer.valueOf(0));
        mUpdateDBHelper.insertUpdateRecord(cv);
    }

    /**
     * Sets download_status on the package's row; case 2 of handleUpdateStates looks for the value
     * 1 when resuming.
     */
    private void addDownloadedRecordtoDB(String pkgName, int value) {
        if (KNOX_DEBUG) Logger.write(TAG, "addUpdateRecordtoDB:pkgName: " + pkgName + " value: " + value);
        ContentValues cv = new ContentValues();
        cv.put("download_status", value);
        mUpdateDBHelper.modifyUpdateRecord(cv, pkgName);
    }

    /**
     * Sets installation_status on the package's row; checkIfApkInstallFailed and case 2 of
     * handleUpdateStates treat 1 as installed.
     */
    private void addInstallRecordtoDB(String pkgName, int value) {
        if (KNOX_DEBUG) Logger.write(TAG, "addInstallRecordtoDB:pkgName: " + pkgName + " value: " + value);
        ContentValues cv = new ContentValues();
        cv.put("installation_status", value);
        mUpdateDBHelper.modifyUpdateRecord(cv, pkgName);
    }

    /**
     * Broadcasts the mode-switch request to all users with the owner named as the target user; a
     * failure to send is only logged.
     */
    private void startKnoxModeSwitcher() {
        if (KNOX_DEBUG) Logger.write(TAG, "startKnoxModeSwitcher");

        Intent serviceIntent = new Intent("com.sec.knox.bridge.receiver.HANDLE_KNOXMODE_SWITCH");
        serviceIntent.putExtra("switch_action","com.sec.knox.bridge.receiver.ACTION_USER_SWITCHED");
        serviceIntent.putExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_OWNER);
        try{
            getApplicationContext().sendBroadcastAsUser(serviceIntent,UserHandle.ALL);
        }catch(Exception e){
            Logger .write(TAG, "startKnoxModeSwitcher:Excp:: "+e.toString());
        }
    }

    /**
     * Arms a one-shot wakeup alarm one day plus the hours from getAlarmIncrementMillis ahead on
     * the elapsed-realtime clock, and records the wall-clock time it was set. Every call builds
     * the same PendingIntent, so a new call replaces the pending alarm instead of adding a second
     * one.
     */
    public void setUpdateCheckAlarm() {
        Logger.write(TAG, "setUpdateCheckAlarm(): Setting Update check alarm after 24hrs ");
        Intent repeatUpdateCheckIntent = new Intent("com.samsung.knox.appsupdateagent.intent.action.START_KNOX_APPS_UPDATE");
        repeatUpdateCheckIntent.setPackage("com.samsung.knox.appsupdateagent");
        /* deliver the alarm intent even while the package is stopped */
        repeatUpdateCheckIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, repeatUpdateCheckIntent, 0);
        long incrementMillis = getAlarmIncrementMillis();
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY + incrementMillis, updatePendingIntent);
        Utils.getSharedPref(getApplicationContext()).edit().putLong("ALARM_TIMESTAMP_MILLIS", System.currentTimeMillis()).commit();
    }

    /**
     * Posts the non-clearable update-available notification under id 100; tapping it opens
     * KnoxAppsUpdateNotificationActivity.
     */
    public void createUpdateAvailableNotification() {
        Intent intent = new Intent(this,KnoxAppsUpdateNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.knox_apps_update_notification_title))
                .setContentText(getResources().getString(R.string.knox_apps_update_available_notification_msg))
                .setSmallIcon(R.drawable.knox_update_noti_icon)
                .setContentIntent(pIntent).build();
        noti.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(100, noti);
    }

    /**
     * Replaces notification 100 with an ongoing, minimum-priority custom view that shows the time,
     * an indeterminate bar and the given message; the builder and view are kept for
     * updateNotificationProgress.
     */
    public void createProgressNotification(String message) {
        Intent intent = new Intent(this,KnoxAppsUpdateProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        String curr_time = df.format(c.getTime());
        remoteview = new RemoteViews(getPackageName(), R.layout.knox_update_download_layout);
        remoteview.setTextViewText(R.id.noti_time, curr_time);
        remoteview.setProgressBar(R.id.knox_update_progress, 100, 0, true);
        remoteview.setTextViewText(R.id.message, message);
        remoteview.setTextViewText(R.id.percentage, "");
        mNotificationbuilder = new Notification.Builder(this);
        mNotificationbuilder.setContent(remoteview);
        mNotificationbuilder.setContentIntent(pIntent);
        mNotificationbuilder.setSmallIcon(R.drawable.knox_update_noti_icon);
        mNotificationbuilder.setOngoing(true);
        mNotificationbuilder.setAutoCancel(false);
        mNotificationbuilder.setPriority(Notification.PRIORITY_MIN);
        mNotificationManager.notify(100,
                mNotificationbuilder.build());
    }

    /**
     * Uses id 101, so stopKnoxUpdateService, which cancels 100, leaves it in place; tapping sends
     * an empty broadcast and auto-cancel removes it.
     */
    public void createUpdateCompletedNotification() {
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification noti = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.knox_apps_update_notification_title))
                .setContentText(getResources().getString(R.string.knox_apps_update_completed_notification_msg))
                .setSmallIcon(R.drawable.knox_update_noti_icon)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();
        mNotificationManager.notify(101, noti);
    }

    /**
     * Turns the stored ALARM_INCREMENT_COUNT into hours of extra delay: a count of 2 gives 2 ×
     * 3,600,000 = 7,200,000 ms, so the alarm fires after 26 hours. With no stored count nothing is
     * added.
     */
    private long getAlarmIncrementMillis() {
        long count = Utils.getSharedPref(getApplicationContext()).getInt("ALARM_INCREMENT_COUNT", 0);
        return count * 60L * 60L * 1000L;
    }

    /**
     * Requires free memory in MB of at least the download size in whole MB plus 10; e.g.
     * 52,428,800 bytes is 50 MB, so 60 MB must be free. On mobile data it asks the UI handler for
     * dialog type 2 instead of downloading, and on other connections it downloads at once. Without
     * a network it asks for dialog type 1; short memory shows the memory dialog and stops.
     * Requests are dropped while no UI handler is set.
     */
    public void checkNetworkAndMemory() {
        if (isNetworkConnected()) {
            if(Utils.getAvailableMemoryInMB() >= (mTotalDownloadSize / 1048576L) + 10L) {
                if(KnoxAppsUpdateNetworkStateHandler.isConnectedMobile(getApplicationContext())) {
                    if(Utils.getUiHandler() != null) {
                        Utils.getUiHandler().sendMessage(Utils.getUiHandler().obtainMessage(
                                4, 2, 0));
                    }
                } else
                    triggerDownload();
            } else {
                startMemUnavailableDialogActivity();
                stopKnoxUpdateService();
            }
        } else if (Utils.getUiHandler() != null) {
            Utils.getUiHandler().sendMessage(Utils.getUiHandler().obtainMessage(4, 1, 0));
        }
    }

    /**
     * Opens the dialog activity in a new task with dialogType as dialog_type_extra; UIHandler
     * message 4 leads here.
     */
    private void startNetworkDialogUtilActivity(int dialogType){
        Intent networkDialogIntent = new Intent();
        networkDialogIntent.setClass(getApplicationContext(), KnoxAppsUpdateNetworkDialogUtilActivity.class);
        networkDialogIntent.putExtra("dialog_type_extra", dialogType);
        networkDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(networkDialogIntent);
    }

    private void startMemUnavailableDialogActivity() {
        Intent memUnavailableDialogIntent = new Intent();
        memUnavailableDialogIntent.setClass(getApplicationContext(), KnoxAppsUpdateMemDialogActivity.class);
        memUnavailableDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(memUnavailableDialogIntent);
    }

    @Override
    public void onStopServiceCalled() {
        mServiceRunningForNetworkHandling = false;
        if(Utils.getCurrentUpdateState(this) == -1
                || Utils.getCurrentUpdateState(this) == 0) {
            Utils.getSharedPref(getApplicationContext()).edit().putInt("UPDATE_CURRENT_STATE", -1).commit();
            stopKnoxUpdateService();
        }
    }

    @Override
    public void onStartServiceForNetworkConnected() {
        int currentState = Utils.getSharedPref(getApplicationContext()).getInt("UPDATE_CURRENT_STATE", -1);
        Logger.write(TAG, "onStartServiceForNetworkConnected:currentState: " + currentState);
        // AsyncTask.Status.RUNNING means the download task is still executing, so a reconnect
        // during a download does not start a second one.
        if (currentState == 1 && updateDownloader != null && updateDownloader.getStatus() == AsyncTask.Status.RUNNING) {
            if (KNOX_DEBUG) Logger.write(TAG, "onStartServiceForNetworkConnected: Download in progress");
             return;
        }

        if(!canUpdateServiceStarted(currentState)) {
            if (KNOX_DEBUG) Logger.write(TAG, "onStartServiceForNetworkConnected:SuperLock");
            resetVariables();
            stopKnoxUpdateService();
        } else if(currentState != 3 && currentState != 2 ) {
            resetVariables();
            mUpdateDBHelper.deleteAllUpdateRecords();
            handleUpdateStates(currentState);
        }
    }

    /**
     * Both sizes are divided by 1000 so the bar values fit in an int; e.g. total 20,000,000 and
     * downloaded 5,000,000 show 25% with the bar at 5000 of 20000. At 0 bytes the bar is
     * indeterminate and the texts are cleared. Synchronized on the service together with
     * sendMessageToHandler, so the shared view is edited by one caller at a time.
     */
    private synchronized void updateNotificationProgress(long total, long downloaded, int noti_id) {
        if(mNotificationbuilder != null ) {
            if (downloaded == 0) {
                remoteview.setProgressBar(R.id.knox_update_progress, (int) (total / 1000), (int) (downloaded / 1000), true);
                remoteview.setTextViewText(R.id.percentage, "");
                remoteview.setTextViewText(R.id.message, "");
                mNotificationbuilder.setContent(remoteview);
            } else {
                long percentage = (downloaded * 100) / total;
                remoteview.setTextViewText(R.id.percentage, percentage + "%");
                remoteview.setTextViewText(R.id.message,
                        "[" + Utils.convertBytesToMegaBytes(downloaded) + "MB" + "/"
                                + Utils.convertBytesToMegaBytes(total) + "MB" + "]");
                remoteview.setProgressBar(R.id.knox_update_progress, (int) (total / 1000),
                        (int) (downloaded / 1000), false);
                mNotificationbuilder.setContent(remoteview);
            }
            mNotificationManager.notify(noti_id, mNotificationbuilder.build());
        }
    }

    /**
     * Progress (message 1) is the only kind counted: while the counter is 0 to 59 it only
     * increments, and at 60 the message is forwarded and the counter reset. Forwarding sends the
     * message to the download handler and redraws notification 100 only while connected.
     */
    private synchronized void sendMessageToHandler(int what) {

        // Progress messages are throttled: only every 61st one is forwarded
        if ((what == 1)
                && mProgressMessageCount < 60) {
            mProgressMessageCount++;
        }
        else {
            mProgressMessageCount = 0;
            Handler downloadHandler = Utils.getDownloadHandler();
            if(downloadHandler != null)
                downloadHandler.sendEmptyMessage(what);
            if(KnoxAppsUpdateNetworkStateHandler.isConnected(getApplicationContext()))
                updateNotificationProgress(mTotalDownloadSize, mCurrDownloadSize, 100);
        }
    }

    /**
     * Reads the first signer certificate from the archive, parses it as X.509, and builds a string
     * by appending each byte of the certificate's signature as a signed decimal; e.g. bytes 0x30
     * and 0x82 give "48-126". The APK passes only if that string equals the expected value
     * exactly; an unreadable archive, a null expected value or any exception gives false.
     */
    private boolean isApkSignatureValid(String apkPath, String signatureToVerify) {
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (pInfo != null){
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                byte[] certBytes = pInfo.signatures[0].toByteArray();
                X509Certificate signerCert = (X509Certificate) certFactory
                        .generateCertificate(new ByteArrayInputStream(certBytes));
                if (signerCert != null) {
                    StringBuffer sigBuff = new StringBuffer();
                    for (byte b : signerCert.getSignature()) {
                        sigBuff.append(b);
                    }
                    String cert = sigBuff.toString();
                    if (signatureToVerify.equals(cert)) {
                        if (KNOX_DEBUG) Logger.write(TAG, "isApkSignatureValid:True");
                       return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.write(TAG, "isApkSignatureValid:Excp:: " + e.toString());
        }
        if (KNOX_DEBUG) Logger.write(TAG, "isApkSignatureValid:False");
        return false;
    }

    /**
     * Created in registerReceiversAndAlarm on the thread that runs onCreate and shared through
     * Utils. Message 2 shows the failure toast, 1 the network error toast, and 4 opens the network
     * dialog with arg1 as its type; other values are ignored.
     */
    private class UIHandler extends Handler {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch(msg.what) {
                case 2: {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.knox_apps_update_toast_update_failed), Toast.LENGTH_LONG).show();
                    break;
                }
                case 1: {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.knox_apps_update_toast_network_error), Toast.LENGTH_LONG).show();
                    break;
                }
                case 4: {
                    startNetworkDialogUtilActivity(msg.arg1);
                    break;
                }
            }
        }
    }

    /**
     * Adds at most one observer per persona id, and only while that persona still exists.
     */
    private void registerPersonaObserver(int userId) {
        if(mPMs.exists(userId)) {
            if (mPersonaObservers.get(userId) == null) {
                PersonaObserver observer = new PersonaObserver(getApplicationContext(), userId,
                        7);
                mPersonaObservers.put(userId, observer);
            }
        }
    }

    /**
     * Removes the map entry before unregistering the observer; an id with no observer is ignored.
     */
    private void unregisterPersonaObserver(int userId) {
        Integer key = Integer.valueOf(userId);
        PersonaObserver observer = mPersonaObservers.get(key);
        if( observer != null) {
            mPersonaObservers.remove(key);
            observer.unregisterPersonaObserver();
        }
    }

    /**
     * Watches one persona during installation; mUserId is the persona it was registered for and
     * serves both as the target of fired events and as the preference key whose value
     * doPostInstallationWork restores.
     */
    private class PersonaObserver extends AbstractPersonaObserver {
        private int mUserId;

        public PersonaObserver(Context context, int containerId, int observerBitmap) {
            super(context, containerId, observerBitmap);
            mUserId = containerId;
        }

        @Override
        public void onStateChange(PersonaState newState, PersonaState oldState) {
            if (KNOX_DEBUG) Logger.write(TAG, "PersonaObserver:onStateChange:New State: " + newState.toString() + ", Old State: " + oldState.toString() );
            // Do not send URGENT_UPDATE in the URGENT_UPDATE state itself
            if (!newState.equals(PersonaState.CONTAINER_APPS_URGENT_UPDATE)) {
                /* re-fire URGENT_UPDATE after each lock/unlock */
                if (newState.equals(PersonaState.ACTIVE) || newState.equals(PersonaState.LOCKED))
                    mPMs.getStateManager(mUserId).fireEvent(PersonaNewEvent.URGENT_UPDATE);

                /* store the latest state of this persona so it can be
                restored after installation completes */
                Utils.getSharedPref(getApplicationContext()).edit().putString(Integer.toString(mUserId), newState.toString()).commit();
            }
        }

        @Override
        public void onKeyGuardStateChanged(boolean state) {
        }

        @Override
        public void onSessionExpired() {
        }
    }

    /**
     * Limits starts only in stage -1, where each isPersonaInState call is true only when every
     * persona is in that one state. Example: one SUPER_LOCKED and one LICENSE_LOCKED persona make
     * all four checks false, so the start is allowed; two SUPER_LOCKED personas block it. With no
     * personas isPersonaInState returns true, so a start at -1 is refused.
     */
    private boolean canUpdateServiceStarted(int updateState) {
        /* when no update is in progress, do not start if all
           containers are super, license or admin locked */
        boolean canStart = true;
        if((updateState == -1)
                && (isPersonaInState(PersonaState.SUPER_LOCKED)
                || isPersonaInState(PersonaState.LICENSE_LOCKED)
                || isPersonaInState(PersonaState.ADMIN_LOCKED)
                || isPersonaInState(PersonaState.ADMIN_LICENSE_LOCKED))) {
            canStart = false;
            if (KNOX_DEBUG) Logger.write(TAG, "canUpdateServiceStarted:SuperLock:TRUE");
        }
        return canStart;
    }

    /**
     * True only if every persona from getPersonas(true) is in the given state, and also true when
     * that list is null or empty.
     */
    private boolean isPersonaInState(PersonaState state) {
        boolean status = true;
        List<PersonaInfo> pInfos = mPMs.getPersonas(true);
        if ((pInfos != null) && (pInfos.size() > 0)) {
            status = true;
            for(PersonaInfo pInfo : pInfos) {
                PersonaManager.StateManager sM =
                        mPMs.getStateManager(pInfo.id);
                if(!sM.inState(state)) {
                    status = false;
                }
            }
            if (KNOX_DEBUG) Logger.write(TAG, "isPersonaInState: " + state.toString() + " :" + status);
        }
        return status;
    }

    /**
     * Chooses the event doPostInstallationWork fires for a saved state: SUPER_LOCKED, ADMIN_LOCKED
     * and ADMIN_LICENSE_LOCKED all give ADMIN_LOCK, TIMA_COMPROMISED gives REMOVE, and any
     * unlisted state falls back to USER_LOCK.
     */
    private PersonaNewEvent getPersonaEventForPersonaState(PersonaState state, int userId) {
        PersonaNewEvent pEvent = PersonaNewEvent.USER_LOCK;
        switch (state) {
            case ACTIVE:
                pEvent = PersonaNewEvent.USER_UNLOCK;
                break;
            case LOCKED:
                pEvent = PersonaNewEvent.USER_LOCK;
                break;
            case SUPER_LOCKED:
                pEvent = PersonaNewEvent.ADMIN_LOCK;
                break;
            case LICENSE_LOCKED:
                pEvent = PersonaNewEvent.LICENSE_LOCK;
                break;
            case ADMIN_LOCKED:
                pEvent = PersonaNewEvent.ADMIN_LOCK;
                break;
            case ADMIN_LICENSE_LOCKED:
                pEvent = PersonaNewEvent.ADMIN_LOCK;
                break;
            case TIMA_COMPROMISED:
                pEvent = PersonaNewEvent.REMOVE;
                break;
            default:
                break;
        }
        return pEvent;
    }

    /**
     * Clears dialogs and notifications through Utils, posts the failure toast through uiHandler so
     * it can be called from any thread, and stops the service; the saved stage is left for the
     * caller to set.
     */
    private void showMsgAndStopService() {
        Utils.clearDialogsAndNoti(getApplicationContext());
        uiHandler.sendEmptyMessage(2);
        stopKnoxUpdateService();
    }

}
