/*
 * Holds a recognition-service user's account figures and builds its display text. getItem prefers
 * the nickname and falls back to the login name, and getDescription reports the coin balance plus
 * the remaining free uses when there is a daily free quota.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.support.Fusion;

public class LifeUser {

	private int id;

	private String loginname;

	private String nickname;

	private int balance;
	
	private int cloudId;

	private int freeCount;

	private int todayCount;

	public int getBalance() {
		return balance;
	}

	public int getCloudId() {
		return cloudId;
	}

	public String getDescription() {
		// A free quota of 0 or less hides the quota part. Remaining uses are clamped at zero:
		// freeCount 3 with todayCount 5 shows 0 rather than -2.
		if (freeCount > 0) {
			int todayRestCount = freeCount - todayCount;
			return "剩余" + balance + "点币，每日免费" + freeCount + "次，今日剩余" + (todayRestCount > 0 ? todayRestCount : 0) + "次";
		} else {
			return "剩余" + balance + "点币";
		}
	}

	public int getFreeCount() {
		return freeCount;
	}

	public int getId() {
		return id;
	}

	public String getItem() {
		return Fusion.isEmpty(nickname) ? loginname : nickname;
	}

	public String getLoginname() {
		return loginname;
	}

	public String getNickname() {
		return nickname;
	}

	public int getTodayCount() {
		return todayCount;
	}
	public void setBalance(int balance) {
		this.balance = balance;
	}
	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}
	public void setFreeCount(int freeCount) {
		this.freeCount = freeCount;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setTodayCount(int todayCount) {
		this.todayCount = todayCount;
	}
}
