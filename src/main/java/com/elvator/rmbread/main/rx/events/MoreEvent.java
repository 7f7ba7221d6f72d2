/*
 * Immutable pair of a setting id and its new value; receivers cast data to the type that setting
 * uses.
 */
package com.elvator.rmbread.main.rx.events;

/**
 * A changed setting: type is the setting's string resource id, data its new value.
 */
public class MoreEvent {
    private final int type;
    private final Object data;

    public MoreEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
