/*
 * Holds one row of a circle's post list as plain strings: ids, title, author name and photo link,
 * post time, counters and display order. Each field is set one by one by whoever fills the list,
 * and nothing here checks or converts any value.
 */
package com.evnetor.network.model;

public class CirclePost {
	
	private String postId;

	private String title;

	private String authorId;

	private String author;

	private String authorPhoto;

	private String postTime;

	/**
	 * Reply and visit counts are strings, so a caller that adds or compares them must parse them
	 * first; as text, "10" sorts before "9".
	 */
	private String replyCount;

	private String visitCount;

	/**
	 * Text like the other fields; no ordering is applied inside this class.
	 */
	private String displayOrder;

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

	public String getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(String visitCount) {
		this.visitCount = visitCount;
	}

	public String getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}
}
