/*
 * Event object pairing a selection type with a CmdItem; MODEL_SELECTED is the only type defined.
 */
package com.elvator.rmbread.main.rx.events;

import com.elvator.common.CmdItem;

public class CmdSelectEvent {
    private ListSelectEventType type;
    private CmdItem cmdItem;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public CmdSelectEvent() {
    }

    public CmdSelectEvent(ListSelectEventType type, CmdItem cmdItem) {
        this.cmdItem = cmdItem;
        this.type = type;
    }

    public ListSelectEventType getType() {
        return type;
    }

    public CmdItem getCmdItem() {
        return cmdItem;
    }

    public void setType(ListSelectEventType type) {
        this.type = type;
    }

    public void setCmdItem(CmdItem cmdItem) {
        this.cmdItem = cmdItem;
    }

    public enum ListSelectEventType {
        MODEL_SELECTED
    }
}
