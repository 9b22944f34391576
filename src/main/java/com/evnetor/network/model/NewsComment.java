/*
 * Holds one comment on a news item: its id, the commenter's name and photo link, the text and its
 * time, all as strings set field by field.
 */
package com.evnetor.network.model;

public class NewsComment {
	
	private String commentId;

	private String commentUserName;

	/**
	 * A photo link kept as text; nothing here loads or checks it.
	 */
	private String userPhoto;

	private String comment;

	private String time;

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getCommentUserName() {
		return commentUserName;
	}

	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
