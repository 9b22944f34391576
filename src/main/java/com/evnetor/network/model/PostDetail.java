/*
 * Holds the detail of one post: ids, author name and photo link, time, position, message, title,
 * visit and reply counts, a special marker and a solved flag. Values other than the flag are
 * strings taken as given; nothing here parses them.
 */
package com.evnetor.network.model;

public class PostDetail {
	
	private String postId;

	private String authorId;

	private String author;

	private String authorPhoto;

	private String time;

	/**
	 * Kept as text; nothing in this class reads it as a number.
	 */
	private String position;

	private String message;

	private String title;

	/**
	 * Visit and reply counts are strings, so they must be parsed before any arithmetic or numeric
	 * comparison.
	 */
	private String visitNum;

	private String replyNum;

	private String special;

	/**
	 * Defaults to false until setIsSolved(true) is called.
	 */
	private boolean isSolved;

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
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

	public String getAuthorPhoto() {
		return authorPhoto;
	}

	public void setAuthorPhoto(String authorPhoto) {
		this.authorPhoto = authorPhoto;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVisitNum() {
		return visitNum;
	}

	public void setVisitNum(String visitNum) {
		this.visitNum = visitNum;
	}

	public String getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(String replyNum) {
		this.replyNum = replyNum;
	}

	public String getSpecial() {
		return special;
	}

	public void setSpecial(String special) {
		this.special = special;
	}

	public boolean isSolved() {
		return isSolved;
	}

	public void setIsSolved(boolean isSolved) {
		this.isSolved = isSolved;
	}
}
