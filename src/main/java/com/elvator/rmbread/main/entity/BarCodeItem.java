/*
 * Holds one scanned code as an id, a title and a code string, and feeds them to the ListItem
 * overrides: the title serves as both the shown item and the spoken text, and the code string
 * serves as the description.
 */
package com.elvator.rmbread.main.entity;

import com.elvator.common.ListItem;

public class BarCodeItem extends ListItem {

    long id;
    String title, barcode;

    public BarCodeItem(long id, String title, String barcode) {
        this.id = id;
        this.title = title;
        this.barcode = barcode;
    }

    public String getTitle() {
        return title;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    protected String getDescription() {
        return barcode;
    }

    @Override
    protected String getItem() {
        return title;
    }

    @Override
    protected String getSpeakString() {
        return title;
    }

    @Override
    public String toString() {
        return ("id:" + id + ",title:[" + title + "],barcode:[" + barcode + "]");
    }
}
