package com.elvator.rmbread.ocr.enumrate;

/**
 * How an order was paid, as the server names it. The app names no payment kind itself, so a
 * value it does not know reads as null.
 */
public enum PayType {
}
