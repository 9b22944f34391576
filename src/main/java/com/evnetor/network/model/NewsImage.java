/*
 * Plain holder for four string values of a news image (a tag, an index, an image URL and news
 * content), with a getter and setter for each and no checks on them.
 */
package com.evnetor.network.model;

public class NewsImage {
	
	private String imgTag;
	
	private String index;

	private String imageURL;
	
	private String newsContent;
	
	public String getImgTag() {
		return imgTag;
	}

	public void setImgTag(String imgTag) {
		this.imgTag = imgTag;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getNewsContent() {
		return newsContent;
	}

	public void setNewsContent(String newsContent) {
		this.newsContent = newsContent;
	}
}
