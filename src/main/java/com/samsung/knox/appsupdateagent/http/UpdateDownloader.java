/*
 * Downloads one APK described by a DownloadInfo on a background thread into the app's files
 * directory as "<appId>.apk", resuming with an HTTP Range request when a shorter file is already
 * there. Progress goes to the progress callback as byte counts: first the size already on disk,
 * then the length of each chunk written. Failed attempts are retried by recursive doInBackground
 * calls after a 5 second sleep, up to three retries counted in retryCount, which onPreExecute
 * resets. The final status, and the file on success, are written onto the DownloadInfo and handed
 * to the download callback through processResult while the network is connected.
 */
package com.samsung.knox.appsupdateagent.http;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.knox.appsupdateagent.callbacks.DownloadCallBack;
import com.samsung.knox.appsupdateagent.callbacks.ProgressUpdateCallBack;
import com.samsung.knox.appsupdateagent.data.DownloadInfo;
import com.samsung.knox.appsupdateagent.state.KnoxAppsUpdateNetworkStateHandler;
import com.samsung.knox.appsupdateagent.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader extends AsyncTask<DownloadInfo, Long, String> {

    String TAG = "KnoxAppsUpdateAgent - " + this.getClass().getSimpleName();

    DownloadCallBack mCallback = null;
    ProgressUpdateCallBack mProgressCallBack = null;
    Context mContext = null;
    DownloadInfo mDownloadInfo = null;
    /**
     * Retry counter shared by the recursive calls of one execution; it also keeps retries from
     * repeating the initial on-disk progress report.
     */
    private int retryCount = 0;


    public UpdateDownloader(DownloadCallBack callback, ProgressUpdateCallBack progressCallBack, Context context){
        mCallback = callback;
        mProgressCallBack = progressCallBack;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        resetRetryCount();
    }

    @Override
    protected String doInBackground(DownloadInfo... downloadInfo) {
        Logger.write(TAG, "doInBackground()");

        // No connection means an immediate return with no status written and no callback.
        if (KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)) {
            mDownloadInfo = downloadInfo[0];

            URL url = null;
            HttpURLConnection conn = null;
            FileOutputStream fileOutput = null;
            boolean bResult = false;
            boolean isPartialDownload = false;
            File apkFile;
            File apkDownloadPath = mContext.getFilesDir();

            // Create folder for apk download, if not exist.
            if (!apkDownloadPath.exists()) {
                // Creates the files directory if it is missing, before the APK path under it is
                // built.
                apkDownloadPath.mkdirs();
            }

            // Make downloaded APK file, whose name format is "appId.apk".
            apkFile = new File(apkDownloadPath + File.separator
                    + mDownloadInfo.getAppId() + ".apk");

            // The canonical-path check rejects an appId that would resolve outside the files
            // directory, for example one containing "../", and reports the failure at once without
            // retrying.
            if (!isInsideDirectory(apkDownloadPath, apkFile)) {
                mDownloadInfo.setHttpResponseMsg("Invalid appId: " + mDownloadInfo.getAppId());
                mDownloadInfo.setHttpResponseCode(1);
                processResult();
                return null;
            }

            // Existing-file cases with a server size of 1000 bytes: a 1000-byte local file counts
            // as complete and skips the network, a 400-byte file sets up a resume from byte 400,
            // and a 1200-byte file is deleted and fetched in full.
            boolean isApkFileExist = apkFile.exists();

            if (isApkFileExist) {
                // The server size string is parsed with Integer.parseInt outside the try block
                // below, so it must be a decimal that fits in an int.
                long apkSizeFromServer = Integer.parseInt(mDownloadInfo.getContentSize());
                long apkLocalSize = apkFile.length();

                if (apkLocalSize <= apkSizeFromServer) {
                    // For partial downloading
                    if (apkLocalSize == apkSizeFromServer) {
                        bResult = true;
                        mDownloadInfo.setHttpResponseMsg(String.valueOf(HttpURLConnection.HTTP_OK));
                        mDownloadInfo.setHttpResponseCode(0);
                        mDownloadInfo.setDownloadedApkFile(apkFile);
                    } else {
                        isPartialDownload = true;
                    }

                    // Retries skip this report so the bytes already on disk are not counted twice;
                    // onProgressUpdate is called directly, so it runs on this background thread
                    // rather than through publishProgress.
                    if (retryCount == 0)
                        onProgressUpdate(apkLocalSize);
                } else {
                    // We will delete the local APK & download full.
                    apkFile.delete();
                }
            }

            if (!bResult) {
                int responseCode = -1;
                try {
                    url = new URL(mDownloadInfo.getDownloadURI());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    // Partial downloading
                    if (isPartialDownload) {
                        // Requests bytes from the current file length to the end of the resource.
                        conn.setRequestProperty("Range", "bytes=" + apkFile.length() + "-");
                    }

                    conn.connect();

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    responseCode = conn.getResponseCode();
                    int successResponseCode = -1;

                    // A resume expects 206 Partial Content and a full download 200 OK; a 200 reply
                    // to a Range request therefore counts as a failure and is retried rather than
                    // written.
                    if (isPartialDownload) {
                        // For partial download
                        successResponseCode = HttpURLConnection.HTTP_PARTIAL;
                    } else {
                        successResponseCode = HttpURLConnection.HTTP_OK;
                    }

                    if (responseCode == successResponseCode) {
                        if (isPartialDownload) {
                            // For partial download
                            apkFile.setWritable(true, true);
                            // Append mode keeps the bytes already on disk; setWritable(true, true)
                            // is needed because a finished download is made read-only below.
                            fileOutput = new FileOutputStream(apkFile, true);
                        } else {
                            // For full download
                            fileOutput = new FileOutputStream(apkFile);
                        }

                        InputStream inputStream = conn.getInputStream();
                        // The loop also stops when the network drops, leaving a partial file that
                        // a later attempt resumes from.
                        while ((bufferLength = inputStream.read(buffer)) != -1
                                && KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)) {
                            fileOutput.write(buffer, 0, bufferLength);
                            // Each chunk length is reported as an increment, so the progress
                            // receiver sees deltas, not running totals.
                            onProgressUpdate((long)bufferLength);
                        }
                        inputStream.close();
                        fileOutput.close();
                        // After writing, the file is made readable by all and not writable by
                        // anyone.
                        apkFile.setReadable(true, false);
                        apkFile.setWritable(false, false);

                        // Connectivity is checked again because the read loop may have ended on a
                        // disconnect rather than end of stream; that case is a failure carrying
                        // the HTTP status and is retried.
                        if (KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)) {
                            bResult = true;
                            mDownloadInfo.setHttpResponseMsg(String.valueOf(responseCode));
                            mDownloadInfo.setHttpResponseCode(0);
                            mDownloadInfo.setDownloadedApkFile(apkFile);
                        } else {
                            // When Network status changes
                            mDownloadInfo.setHttpResponseMsg(String.valueOf(responseCode));
                            mDownloadInfo.setHttpResponseCode(1);
                        }
                    } else {
                        mDownloadInfo.setHttpResponseMsg(String.valueOf(responseCode));
                        mDownloadInfo.setHttpResponseCode(1);

                        // 403 and 400 are treated as final: bResult is set so the failure, still
                        // with code 1, is reported at once with no retries.
                        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN
                                || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            bResult = true;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a malformed URI or a read error, is recorded with
                    // code 1 and leads to a retry.
                    mDownloadInfo.setHttpResponseMsg("Exception: " + e.getMessage());
                    mDownloadInfo.setHttpResponseCode(1);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // Closes the stream when an exception skipped the close in the try block;
                    // after a normal close this is a second close call.
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (IOException e) {
                            Logger.write(TAG, "doInBackground:Excp: " + e.toString());
                        }
                    }
                }
            }
            // Retry trace: failures with retryCount 0, 1 and 2 each sleep 5 seconds and recurse,
            // and a failure seen with retryCount 3 reports, so up to four attempts run, each
            // resuming from whatever partial file the previous one left.
            if (bResult) {
                processResult();
            } else {
                if (retryCount < 3) {
                    retryCount += 1;
                    Logger.write(TAG, "Retry in 5s...");
                    // Wait for 5s...
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        Logger.write(TAG, "doInBackground:Excp: " + e.toString());
                    }
                    // Passes mDownloadInfo, the same object as the first original argument.
                    doInBackground(mDownloadInfo);
                } else {
                    processResult();
                }
            }
        }
        return null;
    }

    /**
     * Reports on the background thread; if the network is down or no callback was set, the caller
     * is never told the outcome.
     */
    private void processResult() {
        if ((KnoxAppsUpdateNetworkStateHandler.isConnected(mContext)
                && mCallback != null
                )) {
            mCallback.onDownloadCompleted(mDownloadInfo);
        }
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        Logger.write( TAG, "onPostExecute()");
    }

    @Override
    protected void onProgressUpdate(Long... values){
        super.onProgressUpdate(values);
        // Forwards only the first value, a byte count, to the progress callback.
        mProgressCallBack.onProgressUpdate(values[0]);
    }

    private void resetRetryCount() {
        Logger.write(TAG, "Reset retryCount to 0");
        retryCount = 0;
    }

    /**
     * True only when the file's canonical path lies below dir; the appended separator stops a
     * sibling such as "files2" from matching "files", and a canonicalization error counts as
     * outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Logger.write(TAG, "isInsideDirectory:Excp: " + e.toString());
            return false;
        }
    }

}
