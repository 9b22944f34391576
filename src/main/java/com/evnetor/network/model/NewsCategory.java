/*
 * Holds one news category as id, name and display order strings with getters and setters, and is
 * Serializable so it can go into intents or saved state.
 */
package com.evnetor.network.model;

import java.io.Serializable;

public class NewsCategory implements Serializable {
	
	private String categoryId;

	private String categoryName;

	private String displayOrder;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}
}
