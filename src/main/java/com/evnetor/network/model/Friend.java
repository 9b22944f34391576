/*
 * Holds another account's profile with most of the same fields as DUser plus an isFriend flag. It
 * is Serializable because DirectUtil puts a Friend into intent extras for the chat and
 * friend-detail screens, so every field type must stay serializable. All values are strings except
 * the two flags, and nothing here validates or converts them.
 */
package com.evnetor.network.model;

import java.io.Serializable;

public class Friend implements Serializable {
	
	private String id;

	private String userName;

	private String photo;

	private String mobile;

	private String mail;

	private String birthYear;

	private String birthMonth;

	private String birthDay;

	/**
	 * Age is kept apart from the three birth fields; no method here computes one from the others.
	 */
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
	 * Defaults to false until setIsJoinedFriendModule is called.
	 */
	private boolean isJoinedFriendModule;

	private String nickName;

	/**
	 * Defaults to false, so a Friend counts as not befriended unless setIsFriend(true) is called.
	 */
	private boolean isFriend;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMail(String mail) {
		this.mail = mail;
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

	public String getHeight() {
		return height;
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

	public String getDistrict() {
		return district;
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

	public void setIsJoinedFriendModule(boolean isJoinedFriendModule) {
		this.isJoinedFriendModule = isJoinedFriendModule;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setIsFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	/**
	 * Same mapping as DUser.getSexString: "1" and "2" get their labels, anything else including
	 * null gets "保密", so a change to the codes has to be made in both classes.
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
