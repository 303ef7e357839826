/*
 * Runs one background lookup of an app's download information. doInBackground builds a GET request
 * from the app id and device values, sends it over HTTPS with the shared secure socket factory,
 * and hands a 200 response body to DownloadURLParser. The outcome is written into the update-info
 * object passed to execute as a response message, a 0/1 result code and the parsed DownloadInfo,
 * which is null on failure. A failed attempt sleeps 5 seconds and retries by calling
 * doInBackground again, up to three retries counted in retryCount, which onPreExecute zeroes. The
 * final result reaches the callback through processResult, and only while the device is still
 * connected.
 */
package com.samsung.knox.appsupdateagent.http;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.knox.appsupdateagent.callbacks.DownloadCheckCallBack;
import com.samsung.knox.appsupdateagent.data.DownloadInfo;
import com.samsung.knox.appsupdateagent.data.KnoxAppsUpdateInfo;
import com.samsung.knox.appsupdateagent.parsers.DownloadURLParser;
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

/**
 * Only element 0 of the execute arguments is read, and no progress or result value is produced
 * because the outcome travels through the callback.
 */
public class UpdateURLFetcher extends AsyncTask<KnoxAppsUpdateInfo, Void, Void> {
   String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();
   private boolean KNOX_DEBUG = Utils.getDebugState();
   DownloadCheckCallBack mCallback = null;
   Context mContext = null;
   KnoxAppsUpdateInfo mKnoxAppsUpdateInfo = null;
   /**
    * Counts retries already made in the current execution; the recursive calls in doInBackground
    * share it, so it caps them at three beyond the first attempt.
    */
   private int retryCount = 0;

   public UpdateURLFetcher(DownloadCheckCallBack callback, Context context) {
      this.mCallback = callback;
      this.mContext = context;
   }

   protected void onPreExecute() {
      super.onPreExecute();
      this.resetRetryCount();
   }

   protected Void doInBackground(KnoxAppsUpdateInfo... knoxAppsUpdateInfo) {
      if(this.KNOX_DEBUG) {
         Logger.write(this.TAG, "doInBackground()");
      }

      // Without a connection nothing is fetched, no fields are set and the callback is not called;
      // a retry that finds the network gone also ends silently this way.
      if(KnoxAppsUpdateNetworkStateHandler.isConnected(this.mContext)) {
         // Storing the argument in a field lets getUpdateURL, processResult and the recursive
         // retry, which passes this same field back in, all work on one object.
         this.mKnoxAppsUpdateInfo = knoxAppsUpdateInfo[0];
         String urlString = this.getUpdateURL();
         HttpsURLConnection conn = null;
         DownloadURLParser downloadURLParser = null;
         boolean bResult = false;

         try {
            URL url = new URL(urlString);
            conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // Both timeouts are 30 seconds, so a single attempt can wait about a minute before
            // SocketTimeoutException ends it.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setSSLSocketFactory(DownloadUtils.HTTPS_SECURE_SOCKET_FACTORY);
            conn.connect();
            int responseCode = conn.getResponseCode();
            // The stored code is a flag, 0 for a 200 response and 1 for anything else, while the
            // status number goes into the message; a 200 whose body fails to parse still records 0
            // but leaves bResult false, so it is retried like any other failure.
            if(responseCode == HttpURLConnection.HTTP_OK) {
               downloadURLParser = new DownloadURLParser();
               bResult = downloadURLParser.parse(conn.getInputStream());
               this.mKnoxAppsUpdateInfo.setHttpResponseMsg(String.valueOf(responseCode));
               this.mKnoxAppsUpdateInfo.setHttpResponseCode(0);
            } else {
               this.mKnoxAppsUpdateInfo.setHttpResponseMsg(String.valueOf(responseCode));
               this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
            }
         } catch (UnsupportedEncodingException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("UnsupportedEncodingException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         } catch (ProtocolException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("ProtocolException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         } catch (SocketException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("SocketException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         } catch (MalformedURLException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("MalformedURLException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         } catch (SocketTimeoutException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("SocketTimeoutException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         } catch (IOException e) {
            this.mKnoxAppsUpdateInfo.setHttpResponseMsg("IOException: " + e.toString());
            this.mKnoxAppsUpdateInfo.setHttpResponseCode(1);
         }

         // Disconnecting after the catch blocks closes the connection on both success and failure,
         // before any sleep or retry.
         if(conn != null) {
            conn.disconnect();
         }

         DownloadInfo dwInfo = null;
         // bResult is true only when a 200 body parsed, so downloadURLParser is non-null here.
         if(bResult) {
            dwInfo = downloadURLParser.getParsedData();
            this.mKnoxAppsUpdateInfo.setDownloadInfo(dwInfo);
            this.processResult();
         } else {
            // On failure the DownloadInfo is set to null, overwriting anything stored by an
            // earlier attempt.
            this.mKnoxAppsUpdateInfo.setDownloadInfo(dwInfo);
            // Worked count: failures with retryCount 0, 1 and 2 each retry, so at most four
            // requests are made; the fourth failure, with retryCount 3, reports the null result.
            if(this.retryCount < 3) {
               ++this.retryCount;
               if(this.KNOX_DEBUG) {
                  Logger.write(this.TAG, "Retry in 5s...");
               }

               try {
                  Thread.sleep(5000L);
               } catch (InterruptedException e) {
                  Logger.write(this.TAG, "doInBackground:Excp: " + e.toString());
               }

               // The retry is a recursive call on the same worker thread; it reports on its own,
               // and this frame then just returns.
               this.doInBackground(this.mKnoxAppsUpdateInfo);
            } else {
               this.processResult();
            }
         }
      }

      return null;
   }

   private void processResult() {
      // Connectivity is checked again, so a result produced after the network dropped is not
      // delivered.
      if(KnoxAppsUpdateNetworkStateHandler.isConnected(this.mContext) && this.mCallback != null) {
         this.mCallback.onCompletingDownloadCheck(this.mKnoxAppsUpdateInfo);
      }

   }

   protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      if(this.KNOX_DEBUG) {
         Logger.write(this.TAG, "onPostExecute");
      }

   }

   /**
    * Query values are appended as DownloadUtils returns them, with only the encoded identifier
    * trimmed of surrounding whitespace.
    */
   private String getUpdateURL() {
      return "https://vas.samsungapps.com/stub/stubDownload.as?appId=" + this.mKnoxAppsUpdateInfo.getAppId() + "&encImei=" + DownloadUtils.getEncodedIMEI(this.mContext).trim() + "&deviceId=" + DownloadUtils.getDeviceId() + "&mcc=" + DownloadUtils.getMCC(this.mContext) + "&mnc=" + DownloadUtils.getMNC(this.mContext) + "&csc=" + DownloadUtils.getCSC() + "&sdkVer=" + DownloadUtils.getSdkVersion() + "&pd=" + DownloadUtils.PID;
   }

   /**
    * Called from onPreExecute before doInBackground, so each execution starts with the full three
    * retries.
    */
   private void resetRetryCount() {
      if(this.KNOX_DEBUG) {
         Logger.write(this.TAG, "Reset retryCount to 0");
      }

      this.retryCount = 0;
   }
}
