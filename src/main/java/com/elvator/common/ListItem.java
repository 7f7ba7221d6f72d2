package com.elvator.common;

import com.elvator.common.view.SelectableItem;

/**
 * A row of the app's lists: a title, up to two descriptions and an icon shown, and a text spoken
 * when it gets focus. Rows sort by title.
 */
@SuppressWarnings("rawtypes")
public abstract class ListItem implements SelectableItem, Comparable {
    private boolean selected;
    private boolean selectable;

    protected abstract String getItem();

    protected abstract String getSpeakString();

    protected String getDescription() {
        return null;
    }

    public String getDescription2() {
        return null;
    }

    /**
     * 0 shows no icon.
     */
    protected int getIconResourceId() {
        return 0;
    }

    /**
     * True while the list is in multi-select mode, where rows speak whether they are selected.
     */
    public boolean isInMultiMode() {
        return selectable;
    }

    public boolean isClickable() {
        return true;
    }

    public boolean isLongClickable() {
        return false;
    }

    public boolean isMultiSelectable() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int compareTo(Object another) {
        String title = getItem();
        String other = another instanceof ListItem ? ((ListItem) another).getItem() : null;
        if (title == null || other == null) {
            return title == null ? (other == null ? 0 : -1) : 1;
        }
        return title.compareTo(other);
    }
}
