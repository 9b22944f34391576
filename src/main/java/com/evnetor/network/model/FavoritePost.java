/*
 * Holds one saved post entry as id, title, description and time strings, with getters for the id,
 * title and time.
 */
package com.evnetor.network.model;

public class FavoritePost {
	
	private String id;

	private String title;

	private String description;

	private String time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
