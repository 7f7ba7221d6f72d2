/*
 * Plain data holder for a user account. It keeps the login name, nickname, password, coin balance,
 * creation and last-login times, a cloud id and token, a last token, and a flag named vs. Every
 * field is read and written only through its getter and setter, with no checks or derived values.
 */
package com.elvator.rmbread.ocr.entity;

import java.util.Date;

public class User {

	private int id;

	private String loginname;

	private String nickname;

	/**
	 * Stored and returned exactly as given; this class does no hashing or masking of it.
	 */
	private String passWord;

	private int balance;

	private Date cdate;

	private Date lastLoginTime;

	private int cloudId;

	private String cloudToken;

	private boolean vs;

	/**
	 * Held separately from cloudToken, and the two are set independently.
	 */
	private String lastToken;

	public int getBalance() {
		return balance;
	}

	public Date getCdate() {
		return cdate;
	}

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudToken() {
		return cloudToken;
	}

	public int getId() {
		return id;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public String getLastToken() {
		return lastToken;
	}

	public String getLoginname() {
		return loginname;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPassWord() {
		return passWord;
	}

	public boolean isVs() {
		return vs;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setCloudToken(String cloudToken) {
		this.cloudToken = cloudToken;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setLastToken(String lastToken) {
		this.lastToken = lastToken;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public void setVs(boolean vs) {
		this.vs = vs;
	}
}
