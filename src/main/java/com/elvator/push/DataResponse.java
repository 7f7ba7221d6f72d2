/*
 * Adds one typed payload field to ApiResponse's code and result; it stays null unless set.
 */
package com.elvator.push;

/**
 * A server answer that carries an object.
 */
public class DataResponse<T> extends ApiResponse {
    private T object;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
