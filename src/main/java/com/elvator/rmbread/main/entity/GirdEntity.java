/*
 * Grid cell entry that extends CmdItem with display state: an icon resource id, a background
 * color, and focus, spacing and centering flags. Constructors without an icon argument fall back
 * to R.drawable.icon_list; those given one pass it to CmdItem as well as keeping it here.
 */
package com.elvator.rmbread.main.entity;

import com.elvator.common.CmdItem;
import com.elvator.rmbread.R;

public class GirdEntity extends CmdItem {

    private int icons;

    /**
     * Zero until setBgColor runs; no constructor sets a color.
     */
    private int bgColor;

    private boolean isFocus;

    /**
     * False by default; only setHasSpace changes it.
     */
    private boolean isHasSpace;

    private boolean isCenter;

    /**
     * The local icon defaults to the list drawable, but CmdItem gets no icon from this call.
     */
    public GirdEntity(int id, String item, String description) {
        super(id, item, description);
        this.icons = R.drawable.icon_list;
    }

    /**
     * Both CmdItem and the local field get the same icon; later setIcons calls change only the
     * local copy that getIcons returns.
     */
    public GirdEntity(int id, String item, String description, int icons) {
        super(id, item, description, icons);
        this.icons = icons;
    }

    public GirdEntity(int id, String item, String description, int icons, boolean isCenter) {
        super(id, item, description, icons);
        this.icons = icons;
        this.isCenter = isCenter;
    }

    public GirdEntity(int id, String item, String description, boolean isCenter) {
        super(id, item, description);
        this.icons = R.drawable.icon_list;
        this.isCenter = isCenter;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getIcons() {
        return icons;
    }

    public boolean isCenter() {
        return isCenter;
    }

    public boolean isFocus() {
        return isFocus;
    }

    public boolean isHasSpace() {
        return isHasSpace;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setCenter(boolean center) {
        this.isCenter = center;
    }

    public void setFocus(boolean focus) {
        this.isFocus = focus;
    }

    public void setHasSpace(boolean hasSpace) {
        this.isHasSpace = hasSpace;
    }

    public void setIcons(int icons) {
        this.icons = icons;
    }
}
