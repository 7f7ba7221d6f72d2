/*
 * Holds the question, answer and money of one exchange as a mutable bean, built either empty or
 * copied from a LifeRecognizerResult.
 */
package com.elvator.rmbread.ocr.entity;

/**
 * One question/answer exchange as it is stored in a conversation record (a JSON array of these).
 */
public class TalkRecognizerRecord {
    private String question;
    private String result;
    private int money;

    public TalkRecognizerRecord() {
    }

    /**
     * Copies only these three fields, so result must not be null; later changes to result are not
     * seen here.
     */
    public TalkRecognizerRecord(LifeRecognizerResult result) {
        this.question = result.getQuestion();
        this.result = result.getResult();
        this.money = result.getMoney();
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }
}
