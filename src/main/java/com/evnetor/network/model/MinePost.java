/*
 * Holds one of the user's own posts: its id, title, time and author, the id and title of its
 * parent, and a list of replies. Values are set field by field and handed back as given.
 */
package com.evnetor.network.model;

import java.util.ArrayList;
import java.util.HashMap;

public class MinePost {
	
	private String id;

	private String title;

	private String parentId;

	private String parentTitle;

	private String time;

	private String authorId;

	private String author;

	/**
	 * Each reply is a loose map of string keys to string values with no fixed key set, so reader
	 * and writer must agree on the keys; the getter returns the stored list itself, so changes
	 * made through it show in this object, and it may be null.
	 */
	private ArrayList<HashMap<String, String>> replyList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentTitle() {
		return parentTitle;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public ArrayList<HashMap<String, String>> getReplyList() {
		return replyList;
	}

	public void setReplyList(ArrayList<HashMap<String, String>> replyList) {
		this.replyList = replyList;
	}
}
