/*
 * Mutable bean recording one order for a virtual commodity. It holds the referenced
 * CommodityVirtual, the buyer's uid and loginname, quantity, money, the payment type and payment
 * order id, and a status. It also keeps text fields for submitted values and for the posted
 * request and its result. It has only field accessors and the implicit constructor, with no
 * checks. Its title, money, postURL and vs are kept apart from the same-named fields of the
 * referenced CommodityVirtual, and nothing here copies or syncs them.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.rmbread.ocr.enumrate.CommodityVirtualOrderStatus;
import com.elvator.rmbread.ocr.enumrate.PayType;

import java.util.Date;

public class CommodityVirtualOrder {
    private String body;
    /**
     * Returned by reference, so changing the Date through the getter alters the order.
     */
    private Date cdate;
    /**
     * Held by reference, so later changes to that CommodityVirtual show through this order.
     */
    private CommodityVirtual commodityVirtual;
    private int id;
    private String loginname;
    /**
     * Stored independently of quantity and commodityVirtual.getMoney(); nothing here multiplies or
     * cross-checks them.
     */
    private double money;
    private String payOrderId;
    private PayType payType;
    /**
     * postParameters, postResult and postURL are opaque strings that this class never parses or
     * builds.
     */
    private String postParameters;
    private String postResult;
    private String postURL;
    /**
     * Any int is accepted, including zero or a negative value.
     */
    private int quantity;
    private CommodityVirtualOrderStatus status;
    private String submitValues;
    private String title;
    private int uid;
    private boolean vs;

    public String getBody() {
        return body;
    }

    public Date getCdate() {
        return cdate;
    }

    public CommodityVirtual getCommodityVirtual() {
        return commodityVirtual;
    }

    public int getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public double getMoney() {
        return money;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    public PayType getPayType() {
        return payType;
    }

    public String getPostParameters() {
        return postParameters;
    }

    public String getPostResult() {
        return postResult;
    }

    public String getPostURL() {
        return postURL;
    }

    public int getQuantity() {
        return quantity;
    }

    public CommodityVirtualOrderStatus getStatus() {
        return status;
    }

    public String getSubmitValues() {
        return submitValues;
    }

    public String getTitle() {
        return title;
    }

    public int getUid() {
        return uid;
    }

    public boolean isVs() {
        return vs;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public void setCommodityVirtual(CommodityVirtual commodityVirtual) {
        this.commodityVirtual = commodityVirtual;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }

    public void setPayType(PayType payType) {
        this.payType = payType;
    }

    public void setPostParameters(String postParameters) {
        this.postParameters = postParameters;
    }

    public void setPostResult(String postResult) {
        this.postResult = postResult;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setStatus(CommodityVirtualOrderStatus status) {
        this.status = status;
    }

    public void setSubmitValues(String submitValues) {
        this.submitValues = submitValues;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setVs(boolean vs) {
        this.vs = vs;
    }

}
