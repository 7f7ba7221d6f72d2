/*
 * List entry that adds an icon resource id and a focus flag to BeanListItem, plus a test for
 * whether the entry is the select-all row.
 */
package com.elvator.rmbread.main.entity;

import com.elvator.rmbread.R;
import com.elvator.rmbread.ocr.entity.BeanListItem;

public class ContentEntity extends BeanListItem {
    /**
     * Shared select-all row; its entity is the select_all string resource id, which isCheckAll
     * looks for.
     */
    public final static ContentEntity check_all = new ContentEntity("全部选中", null, R.string.select_all);

    private int icons;
    private boolean focus;

    public ContentEntity(String item, String desc, Object obj) {
        super(item, desc, obj);
    }

    public ContentEntity(String item, String desc, Object obj, int icons) {
        super(item, desc, obj);
        this.icons = icons;
    }

    @Override
    public int getIcons() {
        return icons;
    }

    public boolean isCheckAll() {
        // Matches by entity value rather than identity, so any ContentEntity built with
        // R.string.select_all as its object counts; a null entity fails instanceof and yields
        // false.
        return getEntity() instanceof Integer && (int) getEntity() == R.string.select_all;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    @Override
    public void setIcons(int icons) {
        this.icons = icons;
    }
}
