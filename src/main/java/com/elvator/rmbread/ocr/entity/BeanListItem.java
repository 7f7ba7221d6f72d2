/*
 * Wraps a display string and an arbitrary entity object as a row on top of ListItem, supplying the
 * row's text, description lines, icon and spoken text. getSpeakString rebuilds speech from the
 * current item, description and description2 plus the inherited selection state. getIconResourceId
 * picks a selection icon in multi mode and the custom icon otherwise. A static fastjson filter,
 * shared by all instances, drops the listed property names, so toJSONString writes only the
 * remaining getters, such as entity, icons and description2.
 */
package com.elvator.rmbread.ocr.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public class BeanListItem extends ListItem {
	
    /**
     * Leaves every field at its default: null text, a null entity and an icon of 0, so the
     * inherited icon is used.
     */
    public BeanListItem() {
	}

	private int icons;
	private String item;
	private String description;
	private String description2;
	private String speakString;
	/**
	 * Passed through unchanged to callers of getEntity; this class never inspects it.
	 */
	private Object entity;
	/**
	 * Only stored and returned by its own accessors; the icon and speech choices read the
	 * inherited isInMultiMode() instead.
	 */
	private boolean isMultipleModed;
	
	public BeanListItem(String item, Object entity) {
		this.item = item;
		this.entity = entity;
	}
	
	public BeanListItem(String item, String description, Object entity) {
		this.item = item;
		this.description = description;
		this.entity = entity;
	}

	public BeanListItem(String item, String description, String speakString, Object entity) {
		this.item = item;
		this.description = description;
		this.speakString = speakString;
		this.entity = entity;
	}
	
	public BeanListItem(String item, String description, String description2, String speakString, Object entity) {
		this.item = item;
		this.description = description;
		this.description2 = description2;
		this.speakString = speakString;
		this.entity = entity;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
    public String getDescription2() {
        return description2;
    }
	
	/**
	 * Matched exactly against fastjson property names; it is static and mutable, so an added name
	 * changes serialisation for every instance.
	 */
	private static List<String> fieldSet = new ArrayList<String>();

	static {
        fieldSet.add("commonIconId");
		fieldSet.add("multiSelected");
		fieldSet.add("transFormedCommonTitle");
		fieldSet.add("isDummy");
		fieldSet.add("itemId");
		fieldSet.add("commonTitle");
		fieldSet.add("item");
		fieldSet.add("speakString");
		fieldSet.add("description");
	}

	protected static final PropertyFilter filter = new PropertyFilter()
    {
		@Override
        public boolean apply(Object object, String name, Object value)
        {
            // Linear scan; returning false for a listed name tells fastjson to leave that property
            // out, and true keeps it.
            for (String fieldName : fieldSet) {
                if (fieldName.equals(name)) {
                    return false;
                }
            }
            return true;
        }
    };

	public static PropertyFilter getPropertyFilter() {
		return filter;
	}
	
	public Object getEntity() {
	    return entity;
    }
	
	@Override
	protected int getIconResourceId() {
		// In multi mode the selection icon always wins over any custom icon.
		if (isInMultiMode()) {
			return isSelected() ? R.drawable.icon_select:R.drawable.icon_un_select;
		} else {
			// Zero or a negative value means no custom icon was set, so the base class supplies
			// one.
			if (icons > 0)
				return icons;
			return super.getIconResourceId();
		}
    }
	
	public int getIcons() {
		return icons;
	}
	
	@Override
	public String getItem() {
		return item;
	}
	
	/**
	 * Whenever item or description is non-null, the built text overwrites speakString, so a value
	 * from setSpeakString or a constructor survives only when both are null. "，" precedes description and ","
	 * precedes description2. A null item with a description yields a leading "，".
	 */
	@Override
	public String getSpeakString() {
	    String item = getItem();
		if (item != null || description != null) {
			StringBuilder sb = new StringBuilder();
			if (isInMultiMode()) {
				// This selection prefix is only built when item or description is non-null;
				// otherwise the stored speakString is returned as it is.
				sb.append(isSelected()?"已选中！":"未选中！");
			}
			if (!Fusion.isEmpty(item))
				sb.append(item);
			if (!Fusion.isEmpty(description)) {
				sb.append("，").append(description);
			}
			if (!Fusion.isEmpty(description2)) {
				sb.append(",").append(description2);
			}
			speakString = sb.toString();
		}
		return speakString;
	}
	
	public boolean isMultipleModed() {
		return isMultipleModed;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDescription2(String description2) {
        this.description2 = description2;
    }

	public void setEntity(Object entity) {
		this.entity = entity;
	}
	
	public void setIcons(int icons) {
		this.icons = icons;
	}
	
	public void setItem(String item) {
		this.item = item;
	}
	
	public void setMultipleModed(boolean isMultipleModed) {
		this.isMultipleModed = isMultipleModed;
	}
	
	public void setSpeakString(String speakString) {
		this.speakString = speakString;
	}
	
	public String toJSONString() {
		// Serialises through the getters with the shared filter applied, so item, description and
		// speakString never appear in the output.
		return JSON.toJSONString(this, filter);
	}
	
}
