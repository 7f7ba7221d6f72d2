/*
 * Supplies InputDialog's rules: whether a text is accepted, a length limit with its spoken
 * message, and whether the field takes several lines.
 */
package com.elvator.support.app;

/**
 * Checks what is typed into an InputDialog.
 */
public interface Validator {
    /**
     * The reason the value is refused, spoken to the user, or null when it is accepted.
     */
    String isValid(String value);

    /**
     * Spoken when the input reaches getMaxLength.
     */
    String getLimitString();

    /**
     * -1 for no limit.
     */
    int getMaxLength();

    boolean isMultiLine();
}
