/*
 * Order states for a virtual commodity, each carrying a fixed display label that getDescription
 * returns.
 */
package com.elvator.rmbread.ocr.enumrate;

public enum CommodityVirtualOrderStatus {

    NONPAYMENT("未付款"),
    OVERHANG("待发货"),
    SUCCEED("交易成功"),
    CLOSE("已关闭");

    private final String description;

    CommodityVirtualOrderStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
