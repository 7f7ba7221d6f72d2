/*
 * Same shape as DataResponse, but the payload field is named user; it stays null unless set.
 */
package com.elvator.rmbread.main.entity;

import com.elvator.push.ApiResponse;

/**
 * A server answer that carries the signed-in user, as the sign-in sends it.
 */
public class UserDataResponse<T> extends ApiResponse {
    private T user;

    public T getUser() {
        return user;
    }

    public void setUser(T user) {
        this.user = user;
    }
}
