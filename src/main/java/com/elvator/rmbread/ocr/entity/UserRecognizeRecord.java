/*
 * Records one recognition request made by a user: its type, the user, the outcome, the result
 * text, the cost, a code and the time. getItem shows the type's description, and getDescription
 * sums up the outcome, the cost and the formatted time. Both rely on their fields having been set
 * first.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.enumrate.OcrType;
import com.elvator.support.Fusion;

import java.util.Date;

public class UserRecognizeRecord {

	private int id;

	private OcrType ocr_type;

	private User user;

	private String result;

	private boolean success;

	private float need_cost;

	private int code;

	private Date cdate;

	public UserRecognizeRecord() {

	}

	/**
	 * cdate is left null here and must be set before getDescription formats it.
	 */
	public UserRecognizeRecord(OcrType ocr_type, User user, boolean success) {
		this.ocr_type = ocr_type;
		this.user = user;
		this.success = success;
	}

	public Date getCdate() {
		return cdate;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		// A success with an empty result reads as having a result without showing it, while a
		// failure ignores result entirely. A cost of 0 means nothing was charged. Any other cost
		// prints the float as is, so 0.5 shows a deduction of 0.5 yuan.
		return (success ? (Fusion.isEmpty(result) ? "有识别结果" : "识别结果：" + result) : "没有识别到结果") + "，" +
				(need_cost == 0 ? "未扣除费用。" : ("扣除费用:" + need_cost + "元。")) + OcrSettings.dateFormat.format(this.cdate);
	}

	public int getId() {
		return this.id;
	}

	public String getItem() {
		// ocr_type must be set first; the no-argument constructor leaves it null.
		return ocr_type.getDescription();
	}

	public float getNeed_cost() {
		return need_cost;
	}

	public OcrType getOcr_type() {
		return ocr_type;
	}

	public String getResult() {
		return result;
	}

	public User getUser() {
		return user;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNeed_cost(float need_cost) {
		this.need_cost = need_cost;
	}

	public void setOcr_type(OcrType ocr_type) {
		this.ocr_type = ocr_type;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
