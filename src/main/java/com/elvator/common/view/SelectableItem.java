/*
 * Declares the picked state and the multi-select switch that a list row exposes.
 */
package com.elvator.common.view;

/**
 * A list row that can be picked in multi-select mode.
 */
public interface SelectableItem {
    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Turns multi-select mode on or off for this row.
     */
    void setSelectable(boolean selectable);
}
