/*
 * Runs an update check for one package on a background thread. It builds a GET query from the
 * package name and device details, fetches it over HTTPS, passes the body to UpdateCheckParser and
 * records the parsed data and response status on the supplied package-info object. A failed fetch
 * or parse is retried after a 5 second sleep by calling doInBackground again, up to three retries
 * counted in retryCount, which onPreExecute resets. The result is delivered through processResult
 * to one of two callback methods, chosen by whether the package is this app itself, and only while
 * the network is still connected.
 */
package com.samsung.knox.appsupdateagent.http;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.knox.appsupdateagent.callbacks.UpdateCheckCallBack;
import com.samsung.knox.appsupdateagent.data.KnoxAppsPackageInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;
import com.samsung.knox.appsupdateagent.parsers.UpdateCheckParser;
import com.samsung.knox.appsupdateagent.state.KnoxAppsUpdateNetworkStateHandler;
import com.samsung.knox.appsupdateagent.utils.DownloadUtils;
import com.samsung.knox.appsupdateagent.utils.Logger;
import com.samsung.knox.appsupdateagent.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UpdateChecker extends AsyncTask<KnoxAppsPackageInfo, Void, Void> {
    String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
    /**
     * Read once when the task is constructed; it only gates the verbose log lines.
     */
    private boolean KNOX_DEBUG = Utils.getDebugState();

    UpdateCheckCallBack mCallback = null;
    Context mContext = null;
    KnoxAppsPackageInfo mKnoxPkgInfo = null;
    /**
     * Counts retries across the recursive doInBackground calls of one execution.
     */
    private int retryCount = 0;

    public UpdateChecker(UpdateCheckCallBack callback, Context context) {
        mCallback = callback;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        resetRetryCount();
    }

    @Override
    protected Void doInBackground(KnoxAppsPackageInfo... knoxPkgInfo) {
        if(KNOX_DEBUG)
            Logger.write( TAG, "doInBackground()");

        // With no connection the task returns at once without touching the package info or calling
        // the callback.
        if (KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)) {
            HttpsURLConnection conn = null;

            // Only the first argument is used; further package-info arguments are ignored.
            mKnoxPkgInfo = knoxPkgInfo[0];

            String urlStr = getUpdateCheckURL();
            if(KNOX_DEBUG)
                Logger.write( TAG, "doInBackground:url " + urlStr);

            URL url = null;
            UpdateCheckParser updateCheckparser = null;

            boolean bResult = false;
            try {
                url = new URL(urlStr);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                // This HTTPS connection uses the shared socket factory from DownloadUtils instead
                // of the default one.
                conn.setSSLSocketFactory(DownloadUtils.HTTPS_SECURE_SOCKET_FACTORY);
                conn.connect();

                int responseCode = conn.getResponseCode();

                // Status convention on the package info: the message holds the HTTP status or
                // exception text, and the code is 0 for a 200 reply and 1 otherwise. A 200 whose
                // body fails to parse keeps code 0 but leaves bResult false, so it is still
                // retried.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    updateCheckparser = new UpdateCheckParser();
                    bResult = updateCheckparser.parse(conn.getInputStream());
                    mKnoxPkgInfo.setHttpResponseMsg(String.valueOf(responseCode));
                    mKnoxPkgInfo.setHttpResponseCode(0);
                } else {
                    mKnoxPkgInfo.setHttpResponseMsg(String.valueOf(responseCode));
                    mKnoxPkgInfo.setHttpResponseCode(1);
                }
            } catch (UnsupportedEncodingException e) {
                mKnoxPkgInfo.setHttpResponseMsg("UnsupportedEncodingException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            } catch (ProtocolException e) {
                mKnoxPkgInfo.setHttpResponseMsg("ProtocolException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            } catch (SocketException e) {
                mKnoxPkgInfo.setHttpResponseMsg("SocketException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            } catch (MalformedURLException e) {
                mKnoxPkgInfo.setHttpResponseMsg("MalformedURLException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            } catch (SocketTimeoutException e) {
                mKnoxPkgInfo.setHttpResponseMsg("SocketTimeoutException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            } catch (IOException e) {
                mKnoxPkgInfo.setHttpResponseMsg("IOException: " + e.toString());
                mKnoxPkgInfo.setHttpResponseCode(1);
            }

            // Disconnecting only after parsing matters because the parser reads this connection's
            // input stream.
            if(conn!=null)
                conn.disconnect();


            KnoxAppsUpdateInfo updateInfo = null;
            // bResult is true only for a 200 reply whose body the parser accepted; then the parsed
            // data is attached and the callback fires with no retry.
            if (bResult) {
                updateInfo = updateCheckparser.getParsedData();
                mKnoxPkgInfo.setKnoxAppsUpdateInfo(updateInfo);
                processResult();
            } else {
                // On failure the update info is set to null so a value from an earlier attempt is
                // not reported.
                mKnoxPkgInfo.setKnoxAppsUpdateInfo(updateInfo);
                // Trace: failures with retryCount 0, 1 and 2 each sleep and recurse; a fourth
                // failed attempt, seen with retryCount 3, reports the failure, so at most four
                // requests are made with about 15 seconds of sleep.
                if (retryCount < 3) {
                    retryCount += 1;
                    if(KNOX_DEBUG)
                        Logger.write( TAG, "Retry in 5s...");
                    // Wait for 5s...
                    try{
                        Thread.sleep(5000L);
                    } catch (InterruptedException e){
                        Logger.write(TAG, "doInBackground:Excp: " + e.toString());
                    }
                    // The retry re-enters with the same arguments on the same worker thread; the
                    // deepest call reports, after which outer calls return null without reporting
                    // again.
                    doInBackground(knoxPkgInfo);
                } else {
                    processResult();
                }
            }
        }

        return null;
    }

    /**
     * Runs on the background thread, not through onPostExecute, and does nothing if the connection
     * dropped or no callback was given; the self-check branch compares the checked package with
     * this app's own package name.
     */
    private void processResult() {
        if ((KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)
                && mCallback != null)) {
            if (mKnoxPkgInfo.getPackageName().equals(mContext.getPackageName())) {
                mCallback.onCompletingSelfUpdateCheck(mKnoxPkgInfo);
            } else {
                mCallback.onCompletingUpdateCheck(mKnoxPkgInfo);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(KNOX_DEBUG)
            Logger.write( TAG, "onPostExecute()");
    }

    /**
     * Query parameters are the package name, its installed version code from DownloadUtils, device
     * id, MCC, MNC, CSC, SDK version and DownloadUtils.PID.
     */
    private String getUpdateCheckURL() {
        String url = "https://vas.samsungapps.com/stub/"
                + "stubUpdateCheck.as?"
                + "appId=" + mKnoxPkgInfo.getPackageName()
                + "&versionCode="
                + DownloadUtils.getAppVersionCode(mKnoxPkgInfo.getPackageName(), 0)
                + "&deviceId=" + DownloadUtils.getDeviceId()
                + "&mcc=" + DownloadUtils.getMCC(mContext)
                + "&mnc=" + DownloadUtils.getMNC(mContext)
                + "&csc=" + DownloadUtils.getCSC()
                + "&sdkVer=" + DownloadUtils.getSdkVersion()
                + "&pd=" + DownloadUtils.PID;
        return url;
    }

    private void resetRetryCount() {
        if(KNOX_DEBUG)
            Logger.write(TAG, "Reset retryCount to 0");
        retryCount = 0;
    }
}
