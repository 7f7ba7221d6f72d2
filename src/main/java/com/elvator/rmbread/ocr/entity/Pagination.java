/*
 * Plain bean of a page number and two flags, carried inside QueryResponse; the fields stay 0 and
 * false until they are set.
 */
package com.elvator.rmbread.ocr.entity;

/**
 * Where a paged list stands: the page shown (from 1) and whether pages come before and after it.
 */
public class Pagination {

	private int page;

	private boolean hasNext;

	private boolean hasPrev;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public boolean isHasPrev() {
		return hasPrev;
	}

	public void setHasPrev(boolean hasPrev) {
		this.hasPrev = hasPrev;
	}
}
