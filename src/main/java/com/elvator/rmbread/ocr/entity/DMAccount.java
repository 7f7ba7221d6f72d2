/*
 * Mutable bean for a user account. It holds login and contact details, identity-card data, the
 * profile icon and nickname-change timestamps, level, growth value, cloud-space usage, a user type
 * and a token, each with a getter and setter. Times here are long values rather than Date objects.
 * The only derived query is hasEmergencyContact, which tests emptiness with Android's TextUtils.
 * No setter validates or normalises its input.
 */
package com.elvator.rmbread.ocr.entity;

import android.text.TextUtils;

public class DMAccount {

	private String area;
	private String birthday;
	/**
	 * A long, unlike the Date-typed cdate in the commodity beans; the unit is whatever the caller
	 * stores.
	 */
	private long cdate;
	private String email;
	private String emergencyContact;
	private boolean hasPw;//是否有密码
	private String icon;
	private int id;
	private String identifyId;//身份证号
	private String identifyName;//身份证号姓名
	private int idAge;//身份证年龄
	private String lastToken;
	private long lastUpdateIconDate;
	private int level;
	private String loginname;
	private String nickName;
	private long nickNameChangeTime;
	private String openid;
	/**
	 * Stored and returned as given; hasPw is a separate flag, and nothing here keeps the two
	 * consistent.
	 */
	private String password;
	private String tel;
	/**
	 * A plain long count; no unit conversion happens here.
	 */
	private long useCloudSpace;
	/**
	 * Null until setUt is called; UserType is not imported, so it resolves from this same package.
	 */
	private UserType ut;
	private boolean vs;
	private int growthValue;
	
	public String getArea() {
		return area;
	}
	public String getBirthday() {
		return birthday;
	}
	public long getCdate() {
		return cdate;
	}
	public String getEmail() {
		return email;
	}
	public String getEmergencyContact() {
		return emergencyContact;
	}
	public String getIcon() {
		return icon;
	}
	public int getId() {
		return id;
	}
	public int getIdAge() {
		return idAge;
	}
	public String getIdentifyId() {
		return identifyId;
	}
	public String getIdentifyName() {
		return identifyName;
	}
	public String getLastToken() {
		return lastToken;
	}
	public long getLastUpdateIconDate() {
		return lastUpdateIconDate;
	}
	public int getLevel() {
		return level;
	}
	public String getLoginname() {
		return loginname;
	}
	public String getNickName() {
		return nickName;
	}
	public long getNickNameChangeTime() {
		return nickNameChangeTime;
	}
	public String getOpenid() {
		return openid;
	}
	public String getPassword() {
		return password;
	}
	public String getTel() {
		return tel;
	}
	public long getUseCloudSpace() {
		return useCloudSpace;
	}
	public UserType getUt() {
		return ut;
	}

	public int getGrowthValue() {
		return growthValue;
	}

	/**
	 * Because the field is already named hasPw, this is-prefixed getter exposes a bean property
	 * called "hasPw".
	 */
	public boolean isHasPw() {
		return hasPw;
	}
	public boolean isVs() {
		return vs;
	}
	
	public void setArea(String area) {
		this.area = area;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setCdate(long cdate) {
		this.cdate = cdate;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}

	public void setGrowthValue(int growthValue) {
		this.growthValue = growthValue;
	}

	public void setHasPw(boolean hasPw) {
		this.hasPw = hasPw;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setIdAge(int idAge) {
		this.idAge = idAge;
	}
	public void setIdentifyId(String identifyId) {
		this.identifyId = identifyId;
	}
	public void setIdentifyName(String identifyName) {
		this.identifyName = identifyName;
	}
	public void setLastToken(String lastToken) {
		this.lastToken = lastToken;
	}
	public void setLastUpdateIconDate(long lastUpdateIconDate) {
		this.lastUpdateIconDate = lastUpdateIconDate;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public void setNickNameChangeTime(long nickNameChangeTime) {
		this.nickNameChangeTime = nickNameChangeTime;
	}
	public void setOpenid(String openid) {
		this.openid = openid;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public void setUseCloudSpace(long useCloudSpace) {
		this.useCloudSpace = useCloudSpace;
	}
	
	public void setUt(UserType ut) {
		this.ut = ut;
	}
	public void setVs(boolean vs) {
		this.vs = vs;
	}

    public boolean hasEmergencyContact() {
		// TextUtils.isEmpty is true only for null or "", so a contact made only of spaces still
		// counts as present.
		return !TextUtils.isEmpty(emergencyContact);
    }
}
