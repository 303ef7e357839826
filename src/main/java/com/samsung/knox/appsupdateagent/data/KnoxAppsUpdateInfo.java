/*
 * Holds an update-check answer for one app in a mutable object: its id, result code and message,
 * the offered version, the HTTP response, and an optional DownloadInfo for the download step. The
 * types nest, since KnoxAppsPackageInfo holds one of these and this holds a DownloadInfo, so a
 * single chain can carry a package from the check through to its downloaded file.
 */
package com.samsung.knox.appsupdateagent.data;

public class KnoxAppsUpdateInfo {

	private String mAppId;
	private String mResultCode;
	private String mResultMsg;
	private String mAppVersionCode;
	private String mAppVersionName;
	private String mHttpResponseMsg;
	/**
	 * Defaults to 1, and the no-argument constructor passes 1 too, so an object built without a
	 * response reports 1.
	 */
	private int mHttpResponseCode = 1;
	/**
	 * Null until a download step is attached, because the no-argument constructor passes null
	 * here.
	 */
	private DownloadInfo mDownloadInfo;

	/**
	 * Stores each argument through its setter unchanged, and null is accepted for every reference,
	 * including the nested DownloadInfo.
	 */
	public KnoxAppsUpdateInfo(String appId, String resultCode,
			String resultMsg, String appVersionCode, String appVersionName,
			DownloadInfo downloadInfo, String httpResponseMsg,
			int httpResponseCode) {

		setAppId(appId);
		setResultCode(resultCode);
		setResultMsg(resultMsg);
		setAppVersionCode(appVersionCode);
		setAppVersionName(appVersionName);
		setDownloadInfo(downloadInfo);
		setHttpResponseMsg(httpResponseMsg);
		setHttpResponseCode(httpResponseCode);
	}

	public KnoxAppsUpdateInfo() {
		this(null, null, null, null, null, null, null,
				1);
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	public String getResultCode() {
		return mResultCode;
	}

	public void setResultCode(String updateCheckResultCode) {
		this.mResultCode = updateCheckResultCode;
	}

	public void setResultMsg(String updateCheckResultMsg) {
		this.mResultMsg = updateCheckResultMsg;
	}

	public String getAppVersionCode() {
		return mAppVersionCode;
	}

	public void setAppVersionCode(String appVersionCode) {
		this.mAppVersionCode = appVersionCode;
	}

	public void setAppVersionName(String appVersionName) {
		this.mAppVersionName = appVersionName;
	}

	public DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		this.mDownloadInfo = downloadInfo;
	}

	public void setHttpResponseMsg(String httpResponseMsg) {
		this.mHttpResponseMsg = httpResponseMsg;
	}

	public int getHttpResponseCode() {
		return mHttpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.mHttpResponseCode = httpResponseCode;
	}
}
