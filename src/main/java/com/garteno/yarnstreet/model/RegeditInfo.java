/*
 * Carries the data entered during registration from one step to the next as a plain serializable
 * holder; the setters store values as given, with no checks.
 */
package com.garteno.yarnstreet.model;

import java.io.File;
import java.io.Serializable;

/**
 * 注册信息：注册第1步到第3步之间传递
 */
public class RegeditInfo implements Serializable {

	/**
	 * A fixed version id lets a serialized copy still be read back after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	// 头像文件（可为null）
	private File headPhotoFile;
	private String name;
	private String sex;
	private String country;
	private String province;
	private String city;
	private String store;
	private String phoneNumber;
	// MD5加密后的密码
	private String password;

	/**
	 * A File is serialized as its path only, so the image must still be at that path when a later
	 * step reads it.
	 */
	public File getHeadPhotoFile() {
		return headPhotoFile;
	}

	public void setHeadPhotoFile(File headPhotoFile) {
		this.headPhotoFile = headPhotoFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getCountry() {
		return country;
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

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
