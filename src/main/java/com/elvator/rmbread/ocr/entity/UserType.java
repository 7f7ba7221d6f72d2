package com.elvator.rmbread.ocr.entity;

/**
 * The kind of an account, as the server names it. The app names no kind itself, so a value it
 * does not know reads as null.
 */
public enum UserType {
}
