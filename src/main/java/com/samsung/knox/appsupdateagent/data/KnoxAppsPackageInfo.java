/*
 * Pairs one package's current version with its update-check result in a mutable object. It holds
 * the package name, the current version code and name as text, the HTTP response, and a nested
 * KnoxAppsUpdateInfo that carries the check result. The no-argument constructor leaves every
 * reference null and sets the HTTP code to 1, the same as the field default.
 */
package com.samsung.knox.appsupdateagent.data;

public class KnoxAppsPackageInfo {

	private String mPackageName;
	private String mCurrentVersionCode;
	private String mCurrentVersionName;
	private String mHttpResponseMsg;
	private int mHttpResponseCode = 1;
	/**
	 * Null until a check result is attached, because the no-argument constructor passes null here.
	 */
	private KnoxAppsUpdateInfo mKnoxAppsUpdateInfo;

	/**
	 * Stores each argument through its setter unchanged. Null is accepted for every reference, and
	 * the code keeps whatever int is passed.
	 */
	public KnoxAppsPackageInfo(String packageName, String currentVersionCode,
			String currentVersionName, KnoxAppsUpdateInfo knoxAppsUpdateInfo,
			String httpResponseMsg, int httpResponseCode) {

		setPackageName(packageName);
		setCurrentVersionCode(currentVersionCode);
		setCurrentVersionName(currentVersionName);
		setKnoxAppsUpdateInfo(knoxAppsUpdateInfo);
		setHttpResponseMsg(httpResponseMsg);
		setHttpResponseCode(httpResponseCode);
	}

	public KnoxAppsPackageInfo() {
		this(null, null, null, null, null,
				1);
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public String getCurrentVersionCode() {
		return mCurrentVersionCode;
	}

	public void setCurrentVersionCode(String currentVersionCode) {
		mCurrentVersionCode = currentVersionCode;
	}

	public void setCurrentVersionName(String currentVersionName) {
		mCurrentVersionName = currentVersionName;
	}

	public KnoxAppsUpdateInfo getKnoxAppsUpdateInfo() {
		return mKnoxAppsUpdateInfo;
	}

	public void setKnoxAppsUpdateInfo(KnoxAppsUpdateInfo knoxAppsUpdateInfo) {
		mKnoxAppsUpdateInfo = knoxAppsUpdateInfo;
	}

	public void setHttpResponseMsg(String httpResponseMsg) {
		mHttpResponseMsg = httpResponseMsg;
	}

	public int getHttpResponseCode() {
		return mHttpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		mHttpResponseCode = httpResponseCode;
	}
}
