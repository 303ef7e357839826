/*
 * Static helpers for the update agent. They query per-user package state, compare a pending
 * update's version code and signatures against the installed app, read the device's sales code to
 * classify its carrier or region, and measure storage. Two handlers, one for downloads and one for
 * the UI, are kept in static fields that other components set and read back through the getters;
 * clearDialogsAndNoti uses the download handler to wind down the update UI. Persistent values such
 * as the update state and the last seen build are read from one private preferences file named
 * after this class. The debug flag is computed once at class load and gates trace logging in the
 * package and version checks.
 */
package com.samsung.knox.appsupdateagent.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.SystemProperties;

import com.samsung.knox.appsupdateagent.R;
import com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateNotificationActivity;
import com.samsung.knox.appsupdateagent.data.KnoxAppsPackageInfo;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

public class Utils
{
    /**
     * Resolves to this class's package name plus ".Utils", so every caller of getSharedPref shares
     * one preferences file.
     */
    public static final String              APP_SHARED_PREFS    = Utils.class.getPackage().getName() + "." + Utils.class.getSimpleName();
    /**
     * Evaluated once when the class loads; true only on builds whose ro.build.type is exactly
     * "eng".
     */
    public static final boolean             KNOX_DEBUG          = getDebugState();
    /**
     * The build's incremental version string; checkFOTA compares it with the value stored under
     * BUILD_VERSION_NAME.
     */
    public static final String              VERSION_NAME        = Build.VERSION.INCREMENTAL;

    /* ui and download handler */
    private static Handler mDownloadHandler = null;
    private static Handler mUiHandler       = null;

    /*
     * getPackagesInfoAsUser()
     * get the PackageInfo of a package for the given user through the
     * package manager service, null if it cannot be obtained
     */
    public static PackageInfo getPackagesInfoAsUser(String pkgName, int userId)
    {
        PackageInfo pkgInfo = null;

        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "getPackagesInfoAsUser()");
        }

        // Goes to the package service binder directly instead of a Context's PackageManager, which
        // lets the query name an arbitrary userId.
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));

        try
        {
            // MATCH_UNINSTALLED_PACKAGES also returns packages removed for this user but still
            // known to the system, so a non-null result does not by itself mean the app is
            // installed.
            pkgInfo = pm.getPackageInfo(pkgName, PackageManager.MATCH_UNINSTALLED_PACKAGES, userId);
        }

        catch (Exception e)
        {
            // Any failure, including a remote exception from the service, is logged and leaves
            // pkgInfo null.
            Logger.write("KnoxAppsUpdateAgent - Utils", "getPackagesInfoAsUser-Excp: " + e.toString());
        }

        return pkgInfo;
    }

    /*
     * isAppAvailableInUser()
     * check whether the app is installed for the given user
     * (FLAG_INSTALLED set in its ApplicationInfo)
     */
    public static boolean isAppAvailableInUser(String pkgName, int userId)
    {
        boolean isInstalled = false;

        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "isAppInstalledInUser()");
        }

        PackageInfo pkgInfo = getPackagesInfoAsUser(pkgName, userId);

        if (pkgInfo == null)
        {
            isInstalled = false;
        }

        else
        {
            final ApplicationInfo aInfo = pkgInfo.applicationInfo;
            // Needed because getPackagesInfoAsUser also matches uninstalled packages; only the
            // FLAG_INSTALLED bit tells whether the app is present for this user.
            isInstalled = (aInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        }

        return isInstalled;
    }

    /*
     * deleteRecursive()
     * delete a file, or a folder together with its content
     */
    public static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null)
        {
            // Children are deleted first because File.delete removes a directory only when it is
            // empty.
            if (fileOrDirectory.isDirectory())
            {
                for (File child : fileOrDirectory.listFiles())
                {
                    deleteRecursive(child);
                }
            }

            fileOrDirectory.delete();
        }
    }

    /*
     * setDownloadHandler()
     * store the download handler
     */
    public static void setDownloadHandler(Handler value)
    {
        mDownloadHandler = value;
    }

    /*
     * getDownloadHandler()
     * sync and get download handler in case it's called by multiple threads
     */
    public static Handler getDownloadHandler()
    {
        // Returns the handler last passed to setDownloadHandler, or null if none was set or null
        // was stored.
        if (mDownloadHandler == null)
        {
            return null;
        }

        else
        {
            // The lock is taken on the handler object itself and held only while its reference is
            // returned.
            synchronized (mDownloadHandler)
            {
                return mDownloadHandler;
            }
        }
    }

    /*
     * setUiHandler()
     * store the ui handler
     */
    public static void setUiHandler(Handler value)
    {
        mUiHandler = value;
    }

    /*
     * getUiHandler()
     * sync and get ui handler in case it's called by multiple threads
     */
    public static Handler getUiHandler()
    {
        // Returns the handler last passed to setUiHandler, or null if none was set or null was
        // stored.
        if (mUiHandler == null)
        {
            return null;
        }

        else
        {
            synchronized (mUiHandler)
            {
                return mUiHandler;
            }
        }
    }

    /*
     * removeNotification()
     * cancel the notification with the given id
     */
    public static void removeNotification(Context context, final int notificationId)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /*
     * getSharedPref()
     * get the shared preferences from Utils class
     */
    public static SharedPreferences getSharedPref(Context context)
    {
        // MODE_PRIVATE restricts the file to this app.
        return context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /*
     * clearDialogsAndNoti()
     * dismiss activity if exists
     * send message 2 to the download handler
     * remove notification 100
     */
    public static synchronized void clearDialogsAndNoti(Context context)
    {
        // Each step is guarded, so this can run when no notification activity is showing or no
        // download handler has been registered.
        if (KnoxAppsUpdateNotificationActivity.getInstance() != null)
        {
            KnoxAppsUpdateNotificationActivity.getInstance().finish();
        }

        if (Utils.getDownloadHandler() != null)
        {
            Utils.getDownloadHandler().sendEmptyMessage(2);
        }

        // Notification id 100 is cancelled unconditionally; cancelling an id with no posted
        // notification has no effect.
        removeNotification(context, 100);
    }

    /*
     * getDebugState()
     * check build's state
     */
    public static boolean getDebugState()
    {
        // SystemProperties.get returns an empty string for an unset property, so any build type
        // other than "eng", including a missing one, yields false.
        return "eng".equals(SystemProperties.get("ro.build.type"));
    }

    /*
     * convertBytesToMegaBytes()
     * convert bytes to mega bytes
     */
    public static String convertBytesToMegaBytes(long val)
    {
        BigDecimal bigVal = BigDecimal.valueOf(val);
        BigDecimal MB = BigDecimal.valueOf(1000000);

        // Uses decimal megabytes with two places rounded half up: 1,234,567 bytes gives "1.23",
        // 1,235,000 gives "1.24", and zero gives "0.00".
        String valueInMB = bigVal.divide(MB, 2, RoundingMode.HALF_UP).toString();

        return valueInMB;
    }

    /*
     * getAvailableMemoryInMB()
     * calculate/get the available memory in MB
     */
    public static long getAvailableMemoryInMB()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Unlike convertBytesToMegaBytes, this divides by 1024 * 1024 and truncates: 262,144 free
        // blocks of 4,096 bytes give 1,073,741,824 bytes, reported as 1024.
        long availableMemoryInMB = (stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) / (1024 * 1024);

        return availableMemoryInMB;
    }

    /*
     * getCurrentUpdateState()
     * get the current update state
     */
    public static int getCurrentUpdateState(Context context)
    {
        // -1 is returned when no state has been stored yet.
        return Utils.getSharedPref(context).getInt("UPDATE_CURRENT_STATE", -1);
    }

    /*
     * isVZWPhone()
     * returns true if current phone is VZW
     */
    public static boolean isVZWPhone()
    {
        boolean isVZW = false;
        // readOMCSalesCode never returns null, so an unreadable code comes back empty and matches
        // none of the carrier codes.
        String sales_code = Utils.readOMCSalesCode();

        if (sales_code != null)
        {
            if ("VZW".equals(sales_code))
            {
                isVZW = true;
            }
        }

        return isVZW;
    }

    /*
     * isATTPhone()
     * returns true if current phone is ATT
     */
    public static boolean isATTPhone()
    {
        boolean isATT = false;
        String sales_code = Utils.readOMCSalesCode();

        if (sales_code != null)
        {
            if ("ATT".equals(sales_code))
            {
                isATT = true;
            }
        }

        return isATT;
    }

    /*
     * isTMOPhone()
     * returns true if current phone is TMO
     */
    public static boolean isTMOPhone()
    {
        boolean isTMO = false;
        String sales_code = Utils.readOMCSalesCode();

        if (sales_code != null)
        {
            // Either of two sales codes counts as this carrier.
            if ("TMO".equals(sales_code) || "TMB".equals(sales_code))
            {
                isTMO = true;
            }
        }

        return isTMO;
    }

    /*
     * isSPRPhone()
     * returns true if current phone is SPR
     */
    public static boolean isSPRPhone()
    {
        boolean isSPR = false;
        String sales_code = Utils.readOMCSalesCode();

        if (sales_code != null)
        {
            // Any of five sales codes maps to this carrier group.
            if ("SPR".equals(sales_code) || "SPT".equals(sales_code)
                    || "BST".equals(sales_code) || "VMU".equals(sales_code) || "XAS".equals(sales_code))
            {
                isSPR = true;
            }
        }

        return isSPR;
    }

    /*
     * isChinaModel()
     * returns true if current phone is China models
     */
    public static boolean isChinaModel()
    {
        boolean isChina = false;
        String sales_code = Utils.readOMCSalesCode();

        if (sales_code != null)
        {
            // Any of six sales codes counts as a China model.
            if ("CHZ".equals(sales_code) || "CHN".equals(sales_code) || "CHM".equals(sales_code)
                    || "CHU".equals(sales_code) || "CTC".equals(sales_code) || "CHC".equals(sales_code))
            {
                isChina = true;
            }
        }

        return isChina;
    }

    /*
     * readOMCSalesCode()
     * read the OMC Sales Code from the system property
     */
    public static String readOMCSalesCode()
    {
        String sales_code = "";

        try
        {
            // Sources are tried in order, and the next one is consulted only when the previous one
            // returns empty.
            sales_code = SystemProperties.get("persist.omc.sales_code");

            if ("".equals(sales_code) || null == sales_code)
            {
                sales_code = SystemProperties.get("ro.csc.sales_code");

                if ("".equals(sales_code) || null == sales_code)
                {
                    sales_code = SystemProperties.get("ril.sales_code");
                }
            }
        }

        catch (Exception e)
        {
        }

        // Exceptions are swallowed, so the result is whatever was read before the failure, with
        // null turned into an empty string.
        return (sales_code == null ? "" : sales_code);
    }

    /*
     * checkKCFJarVersion()
     * check KCF jar version
     */
    private static boolean checkKCFJarVersion(String updateVersion, Context context)
    {
        boolean flag = true;

        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "checkKCFJarVersion()");
        }

        // Reads characters 2 and 3 of the padded code as the KCF jar number; an update whose
        // number is below the kcf_jar_version resource is rejected, and an equal or higher one
        // passes.
        if (Integer.valueOf(updateVersion.substring(2, 4)) < context.getResources().getInteger(R.integer.kcf_jar_version))
        {
            flag = false;
        }

        return flag;
    }

    /*
     * checkAppVersion()
     * check app version
     */
    private static boolean checkAppVersion(String updateVersion, String currVersion)
    {
        boolean flag = true;

        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "checkAppVersion()");
        }

        // Compares characters 5 and 6 (major) first and the tail from character 7 (minor) only on
        // a tie; for example, update 0211020010 against current 0211020005 ties on major 20 and
        // wins on minor 10 over 5, so it is accepted, while an equal or lower minor rejects it.
        if (Integer.valueOf(updateVersion.substring(5, 7)) <= Integer.valueOf(currVersion.substring(5, 7)))
        {
            if (Integer.valueOf(updateVersion.substring(5, 7)) == Integer.valueOf(currVersion.substring(5, 7)))
            {
                if (Integer.valueOf(updateVersion.substring(7)) <= Integer.valueOf(currVersion.substring(7)))
                {
                    flag = false;
                }
            }

            else
            {
                flag = false;
            }
        }

        return flag;
    }

    /*
     * checkVersion()
     * check version of current and update apps
     * version codes are compared as 10 digit strings:
     *         digits 2-3: KCF jar version
     *         digits 5-6: major version
     *         digits 7-9: minor version
     */
    public static boolean checkVersion(KnoxAppsPackageInfo knoxPkgInfo, Context context)
    {
        boolean retVal = true;

        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "checkVersion()");
        }

        String updateVersionCode = knoxPkgInfo.getKnoxAppsUpdateInfo().getAppVersionCode();
        String currVersionCode = knoxPkgInfo.getCurrentVersionCode();

        /*
         * pad 0s to obtained version code if length <= 9
         */
        if (updateVersionCode.length() < 10)
        {
            updateVersionCode = getPaddedVersionCode(updateVersionCode);
        }

        if (currVersionCode.length() < 10)
        {
            currVersionCode = getPaddedVersionCode(currVersionCode);
        }

        // Both codes are compared only when each is exactly ten characters after padding. If the
        // current code is at least as long as the update code but either one is not ten
        // characters, the update is rejected. If the current code is shorter than the update code,
        // no comparison runs and true is returned.
        if (currVersionCode.length() >= updateVersionCode.length())
        {
            if (updateVersionCode.length() == 10 && currVersionCode.length() == 10)
            {
                // Both the KCF jar check and the app version check must pass for the update to be
                // accepted.
                if (!checkKCFJarVersion(updateVersionCode,context) || !checkAppVersion(updateVersionCode,currVersionCode))
                {
                    retVal = false;
                }
            }

            else
            {
                retVal = false;
            }
        }

        return retVal;
    }

    /*
     * getPaddedVersionCode()
     * pad 0s to a version code of 7 to 9 digits
     */
    private static String getPaddedVersionCode(String versionNo)
    {
        // Only codes of 7 to 9 characters are padded, so "123456789" becomes "0123456789"; shorter
        // or longer codes are returned unchanged, and Integer.parseInt throws
        // NumberFormatException on non-digit input.
        int appendsize = 10 - versionNo.length();
        switch (appendsize)
        {
            case 1:
            case 2:
            case 3:
                versionNo = String.format("%010d", Integer.parseInt(versionNo));
                break;

            default:
                break;
        }

        return versionNo;
    }

    /*
     * validatePkgSignatures()
     * validate downloaded package's signature
     */
    public static boolean validatePkgSignatures(String pkgName, Context context)
    {
        if (Utils.KNOX_DEBUG)
        {
            Logger.write("KnoxAppsUpdateAgent - Utils", "validatePkgSignatures()");
        }

        // construct downloaded apk's path
        String apkfullPath = context.getFilesDir() + File.separator + pkgName + ".apk";
        HashSet<Signature> downloadedSignatureSet = new HashSet<Signature>();
        HashSet<Signature> installedSignatureSet = new HashSet<Signature>();

        // Parses the APK saved in the app's files directory as pkgName.apk; the result is null
        // when the file is missing or cannot be parsed.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkfullPath,
                PackageManager.GET_SIGNATURES);

        // The archive must declare the expected package name; otherwise the signatures are not
        // compared and false is returned.
        if (info != null && info.packageName.equals(pkgName))
        {
            Signature[] downloadedSignatures = info.signatures;
            Signature[] installedSignatures = null;

            try
            {
                PackageManager pm = context.getPackageManager();
                // Looks up the installed copy of the same package; if it is not found, the
                // exception path returns false.
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES
                        | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                installedSignatures = pkgInfo.signatures;
            }

            catch (Exception e)
            {
                Logger.write("KnoxAppsUpdateAgent - Utils", "validatePkgSignatures-Excp: " + e.toString());
                return false;
            }
            
            if (downloadedSignatures == null || installedSignatures == null)
            {
                return false;
            }

            // Copying into sets makes the comparison ignore order and duplicates, so the download
            // passes only when it carries exactly the same distinct signatures as the installed
            // package.
            for (Signature sig : downloadedSignatures)
            {
                downloadedSignatureSet.add(sig);
            }

            for (Signature sig : installedSignatures)
            {
                installedSignatureSet.add(sig);
            }
            return downloadedSignatureSet.equals(installedSignatureSet);
        }

        else
        {
            return false;
        }
    }

    /*
     * checkFOTA()
     * check if FOTA has been performed
     */
    public static boolean checkFOTA(Context context)
    {
        boolean isValid = false;

        if (VERSION_NAME != null && !VERSION_NAME.isEmpty())
        {
            // The stored BUILD_VERSION_NAME defaults to an empty string, so before any build has
            // been recorded a non-empty VERSION_NAME counts as changed and true is returned; a
            // null or empty VERSION_NAME yields false.
            if (!VERSION_NAME.equals(Utils.getSharedPref(context).getString("BUILD_VERSION_NAME", "")))
            {
                isValid = true;
            }

            else
            {
                isValid = false;
            }
        }

        return isValid;
    }

}
