package com.samsung.knox.appsupdateagent.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import javax.net.ssl.SSLSocketFactory;

/**
 * Device and network values that the update server's requests carry.
 */
public class DownloadUtils {

    private static final String TAG = "KnoxAppsUpdateAgent - DownloadUtils";

    /* TLS sockets on the platform's own trust store */
    public static final SSLSocketFactory HTTPS_SECURE_SOCKET_FACTORY = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /* product id parameter: empty for the production server */
    public static final String PID = "";

    /*
     * getAppVersionCode()
     * installed version code of the package for the user, 0 if not known
     */
    public static int getAppVersionCode(String pkgName, int userId) {
        PackageInfo pkgInfo = Utils.getPackagesInfoAsUser(pkgName, userId);
        // 0 also when the package is not installed for that user.
        return (pkgInfo == null) ? 0 : pkgInfo.versionCode;
    }

    public static String getDeviceId() {
        // This is the model name, not a per-device identifier.
        return Build.MODEL;
    }

    /* first three digits of the SIM operator */
    public static String getMCC(Context context) {
        String operator = getSimOperator(context);
        // A value of three characters or fewer gives an empty string, e.g. with no SIM. For
        // "12345" this returns "123".
        return (operator.length() > 3) ? operator.substring(0, 3) : "";
    }

    /* the SIM operator's digits after the MCC */
    public static String getMNC(Context context) {
        String operator = getSimOperator(context);
        // Uses the same length rule as getMCC, so both are empty together. For "12345" this
        // returns "45".
        return (operator.length() > 3) ? operator.substring(3) : "";
    }

    public static String getCSC() {
        return Utils.readOMCSalesCode();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /*
     * getEncodedIMEI()
     * the device IMEI as URL-safe Base64 without padding or line breaks, so that it can stand in a
     * query string as it is; empty when the IMEI cannot be read
     */
    public static String getEncodedIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing service or a refused permission throws here and ends as the empty string
            // below.
            String imei = tm.getImei();
            if (imei != null)
                return Base64.encodeToString(imei.getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.write(TAG, "getEncodedIMEI:Excp: " + e.toString());
        }
        return "";
    }

    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = (tm == null) ? null : tm.getSimOperator();
        // Never null, so the callers can call length() without a check.
        return (operator == null) ? "" : operator;
    }
}
