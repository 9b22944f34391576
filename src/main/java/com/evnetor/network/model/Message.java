/*
 * Carries one chat message's id, author id and name, text and time as strings.
 */
package com.evnetor.network.model;

/**
 * One chat message. isMine compares its author id with the current DUser's id.
 */
public class Message {
	
	private String id;

	private String authorId;

	private String author;

	private String content;

	private String time;

	public void setId(String id) {
		this.id = id;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * False when authorId is null, and also while the current user is blank, since its null id
	 * never equals a string; example: author "7" with current id "7" gives true.
	 */
	public boolean isMine() {
		return authorId != null && authorId.equals(DUser.getCurrentUser().getId());
	}
}
