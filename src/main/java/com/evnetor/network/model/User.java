package com.evnetor.network.model;

/**
 * Account holder read by the news comment screens. Nothing fills it, so every field stays null.
 */
public class User {
	
	private static User currentUser;

	private String userId;

	private String account;

	private String token;

	public String getUserId() {
		return userId;
	}

	public String getAccount() {
		return account;
	}

	public String getToken() {
		return token;
	}

	public static User getCurrentUser() {
		if (currentUser == null) {
			currentUser = new User();
		}
		return currentUser;
	}
}
