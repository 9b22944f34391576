/*
 * Holds the version information that can be checked against the installed build: code, name,
 * download link and update text, all strings.
 */
package com.evnetor.network.model;

public class Version {
	
	/**
	 * Kept as a string, so comparing two codes needs parsing first; as text, "10" sorts before
	 * "9".
	 */
	private String currentVersionCode;

	private String currentVersionName;

	private String downloadURL;

	private String updateInfo;

	public String getCurrentVersionCode() {
		return currentVersionCode;
	}

	public void setCurrentVersionCode(String currentVersionCode) {
		this.currentVersionCode = currentVersionCode;
	}

	public String getCurrentVersionName() {
		return currentVersionName;
	}

	public void setCurrentVersionName(String currentVersionName) {
		this.currentVersionName = currentVersionName;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}
}
