/*
 * Carries the outcome of one recognition call: the result text, a success flag, an error code and
 * a second code field. All of them stay mutable after construction. A shared emptyMessage instance
 * stands for a call that produced no result and reports failure.
 */
package com.elvator.rmbread.ocr.entity;

public class MessageResult {

    private boolean successful;
    private String result;//识别结果
    private int errorCode;

    private int xfOcrCode;

    /**
     * This form leaves errorCode and xfOcrCode at 0.
     */
    public MessageResult(String result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public static MessageResult getEmptymessage() {
        return emptyMessage;
    }

    /**
     * A single instance is returned to every caller of getEmptymessage, so calling its setters
     * changes it for all of them.
     */
    public static final MessageResult emptyMessage = new MessageResult("没有获取到结果", false);

    public MessageResult(String result, boolean successful, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
        this.successful = successful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getResult() {
        return result;
    }

    public int getXfOcrCode() {
        return xfOcrCode;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setXfOcrCode(int xfOcrCode) {
        this.xfOcrCode = xfOcrCode;
    }

}
