package com.elvator.rmbread.main.rx.events;

import com.elvator.common.CmdItem;

/**
 * Event carrying a selected CmdItem and its selection type. The no-arg constructor leaves both
 * fields null until the setters run.
 */
public class CmdSelectEvent {
    private ListSelectEventType type;
    private CmdItem beanListItem;

    public CmdSelectEvent() {
    }

    public CmdSelectEvent(ListSelectEventType type, CmdItem beanListItem) {
        this.beanListItem = beanListItem;
        this.type = type;
    }

    public ListSelectEventType getType() {
        return type;
    }

    public CmdItem getBeanListItem() {
        return beanListItem;
    }

    public void setType(ListSelectEventType type) {
        this.type = type;
    }

    public void setBeanListItem(CmdItem beanListItem) {
        this.beanListItem = beanListItem;
    }

    public enum ListSelectEventType {
        MODEL_SELECTED
    }
}
