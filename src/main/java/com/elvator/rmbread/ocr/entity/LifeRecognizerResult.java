/*
 * Wraps one question-and-answer exchange for a chat-style list. getItem shows the question,
 * getDescription shows the answer with an empty-result fallback, and getDescription2 shows the
 * cost only when it is nonzero. getSpeakString joins these into one spoken string with [n2] pause
 * markers and is left out of fastjson serialization. The copy constructor takes only question,
 * result and money from a TalkRecognizerRecord, so balance and deductRecordId must be set
 * separately.
 */
package com.elvator.rmbread.ocr.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

public class LifeRecognizerResult extends ListItem{
	public LifeRecognizerResult() {
	}

	public LifeRecognizerResult(TalkRecognizerRecord record) {
		this.question = record.getQuestion();
		this.result = record.getResult();
		this.money = record.getMoney();
	}

	private String question;
	private String result;
	private int money;
	private int deductRecordId;
	private int balance;
	
	public int getBalance() {
		return balance;
	}
	public int getDeductRecordId() {
		return deductRecordId;
	}
	@Override
	public String getDescription() {
		return "小明:" + (Fusion.isEmpty(result) ? "没有识别到结果" : result);
	}
	@Override
	public String getDescription2() {
		// Returning null for zero cost lets getSpeakString skip the cost segment entirely.
		return money == 0 ? null : "本次识别消耗" + money + "点币";
	}
	public int getMoney() {
		return money;
	}
	@Override
	public String getItem() {
		return "我:" + question;
	}
	public String getQuestion() {
		return question;
	}

	public String getResult() {
		return result;
	}
	public void setBalance(int balance) {
		this.balance = balance;
	}
	public void setDeductRecordId(int deductRecordId) {
		this.deductRecordId = deductRecordId;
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
	@Override
	@JSONField(serialize = false)
	protected String getSpeakString() {
		StringBuilder builder = new StringBuilder();
		// getDescription always carries its speaker prefix, so its segment is always appended. As
		// a result, with an empty question the spoken text begins with the comma and marker.
		if (!Fusion.isEmpty(this.question)) {
			builder.append(this.question);
		}
		String des = getDescription();
		if (!Fusion.isEmpty(des)) {
			builder.append("，");
			builder.append("[n2]");
			builder.append(des);
		}
		String des2 = getDescription2();
		if (!Fusion.isEmpty(des2)) {
			builder.append("，");
			builder.append("[n2]");
			builder.append(des2);
		}
		return builder.toString();
	}
}
