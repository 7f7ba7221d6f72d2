/*
 * Plain mutable bean for a virtual commodity: its title, price, stock and sales counts, status,
 * post URL and an optional template. It offers one getter and one setter per field, with no
 * validation and no derived values.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.rmbread.ocr.enumrate.CommodityVirtualStatus;

import java.util.Date;

public class CommodityVirtual {
    /**
     * Stored and returned by reference, so a caller that changes the Date also changes this
     * object.
     */
    private Date cdate;
    /**
     * Held as a reference that nothing here creates or copies; it stays null until set.
     */
    private CommodityVirtualTemplate commodityVirtualTemplate;
    private String description;
    private int id;
    /**
     * Not range-checked: negative stock or sales values are kept as given.
     */
    private int inventory;
    private int minQuantity;
    /**
     * Kept as a double, so amounts are subject to binary floating-point rounding.
     */
    private double money;
    private int pid;
    private String postURL;
    private int sale;
    /**
     * Null until setStatus is called.
     */
    private CommodityVirtualStatus status;
    private String title;
    private boolean vs;

    /**
     * Leaves the numbers at 0, vs false and every reference null.
     */
    public CommodityVirtual() {

    }

    public Date getCdate() {
        return cdate;
    }

    public CommodityVirtualTemplate getCommodityVirtualTemplate() {
        return commodityVirtualTemplate;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getInventory() {
        return inventory;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public double getMoney() {
        return money;
    }

    public int getPid() {
        return pid;
    }

    public String getPostURL() {
        return postURL;
    }

    public int getSale() {
        return sale;
    }

    public CommodityVirtualStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVs() {
        return vs;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public void setCommodityVirtualTemplate(
            CommodityVirtualTemplate commodityVirtualTemplate) {
        this.commodityVirtualTemplate = commodityVirtualTemplate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public void setMinQuantity(int minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }

    public void setSale(int sale) {
        this.sale = sale;
    }

    public void setStatus(CommodityVirtualStatus status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVs(boolean vs) {
        this.vs = vs;
    }
}
