/*
 * One recognition charge record (id, uid, title, price, creation date) shown as a list item, with
 * the title as item text and a description built from price and date.
 */
package com.elvator.rmbread.main.entity;

import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.support.text.Formatter;

import java.util.Date;

public class RecognizeDeductRecord extends BeanListItem {

    private int id;
    private int uid;
    private String title;
    private int price;
    private Date cdate;

    public Date getCdate() {
        return cdate;
    }

    @Override
    public String getDescription() {
        // A price of 0 yields the free-recognition text, and any other price yields the coin cost;
        // e.g. price 3 gives "消耗3点币，" followed by the formatted date. cdate must be set first, or
        // getTime throws a NullPointerException.
        return (price == 0 ? "识别免费，" : "消耗" + price + "点币，") + Formatter.formatDateTime(cdate.getTime());
    }

    public int getId() {
        return id;
    }

    @Override
    public String getItem() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public int getUid() {
        return uid;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
