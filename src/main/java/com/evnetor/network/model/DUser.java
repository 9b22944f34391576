/*
 * Holds the profile and session token of the logged-in account, nearly all as strings, and keeps
 * one shared instance in a static field. AccountUtil reads the token from that instance, saves or
 * loads a whole DUser through the preferences, and swaps in a blank one on logout. Message.isMine
 * compares its author id with this instance's id, and getSexString turns the stored code into a
 * display label.
 */
package com.evnetor.network.model;

import java.io.Serializable;

/**
 * The logged-in user. getCurrentUser never returns null: with no user set it holds a new empty
 * DUser. Saved whole through ObjectUtil, so it stays Serializable.
 */
public class DUser implements Serializable {
	
	public static final String UNKNOWN = "未知";

	/**
	 * Static, so one instance is shared by the whole process; Java serialization skips static
	 * fields, so saving a DUser never stores this reference.
	 */
	private static DUser currentUser;

	private String id;

	/**
	 * AccountUtil.getToken returns this field of the current user, so it is null while the current
	 * user is a blank one.
	 */
	private String token;

	private String userName;

	private String password;

	private String photo;

	private String mail;

	private String mobile;

	/**
	 * Birth year, month and day are separate strings, and age is stored on its own; nothing here
	 * derives one from the others.
	 */
	private String birthYear;

	private String birthMonth;

	private String birthDay;

	private String age;

	private String sex;

	private String marriageStatus;

	private String lookingFor;

	private String height;

	private String blood;

	private String weight;

	private String country;

	private String province;

	private String city;

	private String district;

	private String description;

	/**
	 * Starts false on a new blank user, such as the one clearUserInfo installs.
	 */
	private boolean isJoinedFriendModule;

	private String nickName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirthYear() {
		return birthYear;
	}

	public void setBirthYear(String birthYear) {
		this.birthYear = birthYear;
	}

	public String getBirthMonth() {
		return birthMonth;
	}

	public void setBirthMonth(String birthMonth) {
		this.birthMonth = birthMonth;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMarriageStatus() {
		return marriageStatus;
	}

	public void setMarriageStatus(String marriageStatus) {
		this.marriageStatus = marriageStatus;
	}

	public String getLookingFor() {
		return lookingFor;
	}

	public void setLookingFor(String lookingFor) {
		this.lookingFor = lookingFor;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setBlood(String blood) {
		this.blood = blood;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isJoinedFriendModule() {
		return isJoinedFriendModule;
	}

	public void setIsJoinedFriendModule(boolean isJoinedFriendModule) {
		this.isJoinedFriendModule = isJoinedFriendModule;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Creates the blank user lazily on first call, so callers can read fields without a null
	 * check; after setCurrentUser(null) the next call makes a fresh blank user again.
	 */
	public static DUser getCurrentUser() {
		if (currentUser == null) {
			currentUser = new DUser();
		}
		return currentUser;
	}

	/**
	 * Stores the given reference as is, null included; AccountUtil.clearUserInfo passes a new
	 * blank DUser here.
	 */
	public static void setCurrentUser(DUser user) {
		currentUser = user;
	}

	/**
	 * Calls equals on the literal, so a null sex is handled without a null check; example: "1"
	 * gives "男", "2" gives "女", and null or "3" both give "保密".
	 */
	public String getSexString() {
		if ("1".equals(sex)) {
			return "男";
		} else if ("2".equals(sex)) {
			return "女";
		}
		return "保密";
	}
}
