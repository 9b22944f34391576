/*
 * Holds one notification: ids, type, read flag, author, message text and time, and the fields
 * describing where it came from, its category, style and row id. All of these except the read flag
 * are strings, and each is set field by field.
 */
package com.evnetor.network.model;

public class Notification {
	
	private String id;

	private String uid;

	private String type;

	/**
	 * Defaults to false, so a notification counts as unread until setIsRead(true) is called.
	 */
	private boolean isRead;

	private String authorId;

	private String author;

	private String message;

	private String time;

	/**
	 * fromId, fromIdType and fromNum are three separate strings; nothing here checks that they
	 * agree.
	 */
	private String fromId;

	private String fromIdType;

	private String fromNum;

	private String category;

	private String style;

	private String rowId;

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getAuthorId() {
		return authorId;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public void setFromIdType(String fromIdType) {
		this.fromIdType = fromIdType;
	}

	public void setFromNum(String fromNum) {
		this.fromNum = fromNum;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}
}
