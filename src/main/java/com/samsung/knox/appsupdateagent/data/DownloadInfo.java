/*
 * Holds the result of a download check together with the downloaded file, all in one mutable
 * object. Most values are plain text, including the version code and content size; only the APK
 * path is a File and only the HTTP status is an int. Both constructors route every value through
 * its setter, which stores it unchanged, so null is accepted for every reference. The no-argument
 * form leaves every reference null and sets the HTTP code to 1.
 */
package com.samsung.knox.appsupdateagent.data;

import java.io.File;

public class DownloadInfo {
	private String mAppId;
	private String mResultCode;
	private String mResultMsg;
	private String mAppVersionCode;
	private String mAppVersionName;
	private String mDownloadURI;
	private String mContentSize;
	private String mProductID;
	private String mProductName;
	private String mSignature;
	private String mHttpResponseMsg;
	/**
	 * Defaults to 1 rather than 0, and the no-argument constructor passes 1 as well, so an object
	 * that never received a response reports 1.
	 */
	private int mHttpResponseCode = 1;
	private File mApkFile;

	/**
	 * Stores each argument through its setter without checks or conversion. For example,
	 * contentSize stays the same string that was passed in, and apkFile may be null before any
	 * download has happened.
	 */
	public DownloadInfo(String appId, String downloadCheckResultCode,
			String downloadCheckResultMessage, String appVersionCode,
			String appVersionName, String downloadURI, String contentSize,
			String productID, String productName, String signature,
			File apkFile, String httpResponseMsg, int httpResponseCode) {

		setAppId(appId);
		setResultCode(downloadCheckResultCode);
		setResultMsg(downloadCheckResultMessage);
		setAppVersionCode(appVersionCode);
		setAppVersionName(appVersionName);
		setDownloadURI(downloadURI);
		setContentSize(contentSize);
		setProductID(productID);
		setProductName(productName);
		setSignature(signature);
		setDownloadedApkFile(apkFile);
		setHttpResponseMsg(httpResponseMsg);
		setHttpResponseCode(httpResponseCode);
	}

	/**
	 * Produces an empty record: all eleven references are null and the HTTP code is 1, the same as
	 * the field default.
	 */
	public DownloadInfo() {

		this(null, null, null, null, null, null, null, null, null, null, null,
				null, 1);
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

	public void setResultCode(String resultCode) {
		this.mResultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.mResultMsg = resultMsg;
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

	public String getDownloadURI() {
		return mDownloadURI;
	}

	public void setDownloadURI(String downloadURI) {
		this.mDownloadURI = downloadURI;
	}

	public String getContentSize() {
		return mContentSize;
	}

	public void setContentSize(String contentSize) {
		this.mContentSize = contentSize;
	}

	public void setProductID(String productID) {
		this.mProductID = productID;
	}

	public String getProductName() {
		return mProductName;
	}

	public void setProductName(String productName) {
		this.mProductName = productName;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	public File getDownloadedApkFile() {
		return mApkFile;
	}

	/**
	 * Replaces the stored File reference only; no file on disk is read, created or deleted here.
	 */
	public void setDownloadedApkFile(File apkFile) {
		this.mApkFile = apkFile;
	}

	public String getHttpResponseMsg() {
		return mHttpResponseMsg;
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
