/*
 * Holds one city-level row of the area table; AccountUtil.getCityList sets its name and its parent
 * id from the table's parent-id column.
 */
package com.evnetor.network.model;

public class City {
	
	private String id;

	private String parentId;

	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
