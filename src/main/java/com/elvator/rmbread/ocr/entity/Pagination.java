package com.elvator.rmbread.ocr.entity;

/**
 * Where a page of a listing stands: its number, from 1, and whether pages come before and after.
 */
public class Pagination {
    private int page;
    private boolean hasPrev;
    private boolean hasNext;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isHasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
