/*
 * Holds one recognition record as a list row and derives all of its display text from the fields
 * on each call, so setter changes show up immediately. getContent falls back to a fixed no-result
 * message when result is empty, and getItem adds a selection marker in multi-select mode.
 * getDescription joins the title and the formatted time, and getDescription2 reports success or
 * failure plus the cost.
 */
package com.elvator.rmbread.ocr.entity;

import android.annotation.SuppressLint;

import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LifeRecognizerRecord extends BeanListItem{
	private int id;

	private int app;

	private String typeName;

	private boolean success;

	private int money;

	private Date cdate;

	private String title;

	private String data;

	private String question;

	private String result;

	private int time;

	/**
	 * Each record has its own formatter because SimpleDateFormat is not thread-safe. Only
	 * getDescription uses it, to format cdate.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public int getApp() {
		return app;
	}

	public Date getCdate() {
		return cdate;
	}

	public String getContent() {
		return Fusion.isEmpty(result) ? "没有识别到结果" : result;
	}

	public String getData() {
		return data;
	}

	@Override
	public String getDescription() {
		// Title and time are joined by a full-width comma only when cdate is set. With a date but
		// no title, the text starts with the comma, and with neither it is empty.
		StringBuilder sb = new StringBuilder(); 
		if(!Fusion.isEmpty(title)){
			sb.append(title);
		}
		if(cdate != null){
			sb.append("，").append(sdf.format(cdate));
		}
		return sb.toString();
	}

	@Override
	public String getDescription2() {
		// A money value of 0 reads as free. Any other value, including a negative one, is shown as
		// a spend: money 5 gives a cost of 5 coins.
		return (success ? "识别成功" : "识别失败") + "，本次识别" + (money == 0 ? "免费" : "消耗" + money + "点币");
	}

	public int getId() {
		return id;
	}

	@Override
	public String getItem() {
		// The selected/unselected marker goes in front of getContent, which already applies the
		// empty-result fallback.
		if(isInMultiMode()){
			return (isSelected() ? "[已选中]" : "[未选中]") + getContent();
		}
		return getContent();
	}

	public int getMoney() {
		return money;
	}

	public String getQuestion() {
		return question;
	}

	public String getResult() {
		return result;
	}

	public int getTime() {
		return time;
	}
	public String getTitle() {
		return title;
	}
	public String getTypeName() {
		return typeName;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setApp(int app) {
		this.app = app;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setData(String data) {
		this.data = data;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setMoney(int money) {
		this.money = money;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
