/*
 * A data holder of strings plus a joined flag, with a getter and setter for each field. Because it
 * is Serializable, an instance can be put into an Intent extra or Bundle whole.
 */
package com.evnetor.network.model;

import java.io.Serializable;

public class Circle implements Serializable {
	
	private String circleId;

	private String title;

	private String description;

	/**
	 * Post and member counts are kept as strings, so they must be parsed before any arithmetic.
	 */
	private String postNum;

	private String memberNum;

	private String thumbURL;

	private String banner;

	/**
	 * Defaults to false until setIsJoined is called.
	 */
	private boolean isJoined;

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPostNum() {
		return postNum;
	}

	public void setPostNum(String postNum) {
		this.postNum = postNum;
	}

	public String getMemberNum() {
		return memberNum;
	}

	public void setMemberNum(String memberNum) {
		this.memberNum = memberNum;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public boolean isJoined() {
		return isJoined;
	}

	public void setIsJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}
}
