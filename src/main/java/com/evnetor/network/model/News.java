/*
 * Holds one news item: text, title-picture link, counters and times as strings, a tag map, a
 * picture list and a NEWS_TYPE. DirectUtil.openNewsContentActivity reads the type to pick the
 * screen and passes the whole object as an intent extra, which is why it is Serializable.
 */
package com.evnetor.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * One portal article of a news list; its type picks the single- or multi-picture row.
 */
public class News implements Serializable {
	
	/**
	 * Only NEWS_TYPE_MULTIPLE sends a News to the picture screen; NEWS_TYPE_SINGLE and a null type
	 * both open the article screen.
	 */
	public enum NEWS_TYPE {
		NEWS_TYPE_SINGLE, NEWS_TYPE_MULTIPLE
	}

	private String newsId;

	private String title;

	private String titlePicUrl;

	private String desc;

	private String time;

	/**
	 * Stored apart from time; nothing here keeps the two in step.
	 */
	private String timeStamp;

	private String viewNum;

	private String commentNum;

	/**
	 * The declared type is the Map interface, so the object serializes only if the map put here is
	 * itself a serializable implementation.
	 */
	private Map<String, Boolean> tags;

	/**
	 * Picture links in list order.
	 */
	private ArrayList<String> pics;

	private NEWS_TYPE type;

	public String getNewsId() {
		return newsId;
	}

	public void setNewsId(String newsId) {
		this.newsId = newsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitlePicUrl() {
		return titlePicUrl;
	}

	public void setTitlePicUrl(String titlePicUrl) {
		this.titlePicUrl = titlePicUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setViewNum(String viewNum) {
		this.viewNum = viewNum;
	}

	public String getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(String commentNum) {
		this.commentNum = commentNum;
	}

	public Map<String, Boolean> getTags() {
		return tags;
	}

	public void setTags(Map<String, Boolean> tags) {
		this.tags = tags;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public void setPics(ArrayList<String> pics) {
		this.pics = pics;
	}

	public NEWS_TYPE getType() {
		return type;
	}

	public void setType(NEWS_TYPE type) {
		this.type = type;
	}
}
