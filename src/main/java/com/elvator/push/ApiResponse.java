/*
 * A mutable bean with a default constructor and getter and setter pairs that a JSON mapper can
 * fill; subclasses add the payload.
 */
package com.elvator.push;

/**
 * The server's answer: code 200 is success, and result is a text for the user.
 */
public class ApiResponse {
    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
