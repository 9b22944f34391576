/*
 * Holds one row of a question list: ids, title, time, author name and photo link, visit and reply
 * counts, a price and a solved flag. All but the flag are strings, taken as given and never parsed
 * here.
 */
package com.evnetor.network.model;

public class Qaa {
	
	private String qaaId;

	private String title;

	private String time;

	private String authorId;

	private String author;

	private String visitNum;

	private String replyNum;

	/**
	 * Defaults to false, so a question counts as unsolved until setIsSolved(true) is called.
	 */
	private boolean isSolved;

	/**
	 * A string like the counters, so any sum or comparison needs parsing first.
	 */
	private String priceNum;

	private String authorPhoto;

	public String getQaaId() {
		return qaaId;
	}

	public void setQaaId(String qaaId) {
		this.qaaId = qaaId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public boolean isSolved() {
		return isSolved;
	}

	public void setIsSolved(boolean isSolved) {
		this.isSolved = isSolved;
	}

	public String getPriceNum() {
		return priceNum;
	}

	public void setPriceNum(String priceNum) {
		this.priceNum = priceNum;
	}

	public String getAuthorPhoto() {
		return authorPhoto;
	}

	public void setAuthorPhoto(String authorPhoto) {
		this.authorPhoto = authorPhoto;
	}
}
