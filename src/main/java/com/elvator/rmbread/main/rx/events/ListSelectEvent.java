/*
 * Event object pairing a selection type with a BeanListItem. Its own enum defines only
 * MODEL_SELECTED and is separate from the enum in CmdSelectEvent.
 */
package com.elvator.rmbread.main.rx.events;

import com.elvator.rmbread.ocr.entity.BeanListItem;

public class ListSelectEvent {
    private ListSelectEventType type;
    private BeanListItem beanListItem;

    /**
     * Both fields stay null until the setters fill them.
     */
    public ListSelectEvent() {
    }

    public ListSelectEvent(ListSelectEventType type, BeanListItem beanListItem) {
        this.beanListItem = beanListItem;
        this.type = type;
    }

    public ListSelectEventType getType() {
        return type;
    }

    public BeanListItem getBeanListItem() {
        return beanListItem;
    }

    public void setType(ListSelectEventType type) {
        this.type = type;
    }

    public void setBeanListItem(BeanListItem beanListItem) {
        this.beanListItem = beanListItem;
    }

    public enum ListSelectEventType {
        MODEL_SELECTED
    }
}
