/*
 * Holds the full body of one news item: id, title, source, author, time and article text, all
 * strings set one by one.
 */
package com.evnetor.network.model;

public class NewsContent {
	
	private String id;

	private String title;

	private String source;

	private String author;

	private String newsTime;

	/**
	 * Article text as received; no formatting or trimming is applied here.
	 */
	private String newsText;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getNewsTime() {
		return newsTime;
	}

	public void setNewsTime(String newsTime) {
		this.newsTime = newsTime;
	}

	public String getNewsText() {
		return newsText;
	}

	public void setNewsText(String newsText) {
		this.newsText = newsText;
	}
}
