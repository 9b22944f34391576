/*
 * A plain data holder of string fields and one boolean read flag, each written through its own
 * setter. Only some of the fields have getters, so only those can be read back by other code.
 */
package com.evnetor.network.model;

public class ChatNotification {
	
	private String plId;

	private String uId;

	/**
	 * Defaults to false until setIsRead is called, and is read back through isRead().
	 */
	private boolean isRead;

	private String authorId;

	/**
	 * Time values stay as strings in whatever form they were set; nothing here parses or compares
	 * them.
	 */
	private String time;

	private String title;

	private String message;

	/**
	 * The From and To fields each keep an id beside a name, and only the To pair can be read back.
	 */
	private String authorIdMessageFrom;

	private String authorMessageFrom;

	private String authorIdMessageTo;

	private String authorMessageTo;

	private String pmId;

	/**
	 * Kept as a string like the other counts here, so a caller must parse it before doing
	 * arithmetic.
	 */
	private String pmNum;

	private String pmType;

	private String lastAuthorId;

	private String lastAuthor;

	private String lastSummary;

	private String lastTime;

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAuthorIdMessageFrom(String authorIdMessageFrom) {
		this.authorIdMessageFrom = authorIdMessageFrom;
	}

	public void setAuthorMessageFrom(String authorMessageFrom) {
		this.authorMessageFrom = authorMessageFrom;
	}

	public String getAuthorIdMessageTo() {
		return authorIdMessageTo;
	}

	public void setAuthorIdMessageTo(String authorIdMessageTo) {
		this.authorIdMessageTo = authorIdMessageTo;
	}

	public String getAuthorMessageTo() {
		return authorMessageTo;
	}

	public void setAuthorMessageTo(String authorMessageTo) {
		this.authorMessageTo = authorMessageTo;
	}

	public void setPmId(String pmId) {
		this.pmId = pmId;
	}

	public String getPmNum() {
		return pmNum;
	}

	public void setPmNum(String pmNum) {
		this.pmNum = pmNum;
	}

	public void setPmType(String pmType) {
		this.pmType = pmType;
	}

	public void setLastAuthorId(String lastAuthorId) {
		this.lastAuthorId = lastAuthorId;
	}

	public void setLastAuthor(String lastAuthor) {
		this.lastAuthor = lastAuthor;
	}

	public void setLastSummary(String lastSummary) {
		this.lastSummary = lastSummary;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
}
