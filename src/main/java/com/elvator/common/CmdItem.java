package com.elvator.common;

/**
 * A command row: cmdStrId tells the command (often a string resource id), cmdStr is its title,
 * cmdDes and cmdDes2 describe it, e.g. a setting's current value.
 */
public class CmdItem extends ListItem {
    public int cmdStrId;
    public String cmdStr;
    public String cmdDes;
    public String cmdDes2;
    private int icon;

    public CmdItem(int id, String text) {
        this(id, text, null);
    }

    public CmdItem(int id, String text, String des) {
        cmdStrId = id;
        cmdStr = text;
        cmdDes = des;
    }

    public CmdItem(int id, String text, String des, int icon) {
        this(id, text, des);
        this.icon = icon;
    }

    public CmdItem(int id, String text, String des, String des2) {
        this(id, text, des);
        cmdDes2 = des2;
    }

    @Override
    protected String getItem() {
        return cmdStr;
    }

    @Override
    protected String getDescription() {
        return cmdDes;
    }

    @Override
    public String getDescription2() {
        return cmdDes2;
    }

    /**
     * The title, then the description.
     */
    @Override
    protected String getSpeakString() {
        if (cmdDes == null || cmdDes.isEmpty()) {
            return cmdStr;
        }
        return cmdStr + "，" + cmdDes;
    }

    @Override
    protected int getIconResourceId() {
        return icon;
    }
}
