/*
 * Adds a list of items of type T and a Pagination to the fields ApiResponse already has; page here
 * is the whole Pagination object, not a number.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.push.ApiResponse;

import java.util.List;

/**
 * A server answer that carries one page of items and where that page stands.
 */
public class QueryResponse<T> extends ApiResponse {
    private List<T> items;
    private Pagination page;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public Pagination getPage() {
        return page;
    }

    public void setPage(Pagination page) {
        this.page = page;
    }
}
