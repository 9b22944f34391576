/*
 * Holds a reply's success flag, code string and data string, with one getter and one setter for
 * each.
 */
package com.evnetor.network.discuz;

/** The envelope of every reply: {success, code, data}. */
public class DBaseModel {
	private boolean success;
	private String code;
	private String data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
