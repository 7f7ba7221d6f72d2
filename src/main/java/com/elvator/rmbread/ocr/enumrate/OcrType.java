/*
 * Catalogue of recognition kinds, each holding a display label, a per-use cost, a command id and
 * an image flag. The command id is a string resource id for every constant except
 * recognize_verify, so one number can label a menu command and later be mapped back to its kind
 * through findOcrTypeByCmdId.
 */
package com.elvator.rmbread.ocr.enumrate;

import com.elvator.rmbread.R;

public enum OcrType {
    general_word_ocr("通用文字识别", 0.005F, R.string.general_word_ocr),
    precision_word_ocr("高精度版文字识别", 0.03F, R.string.precision_word_ocr),
    network_photo_ocr("网络图片文字识别", 0.01F, R.string.network_photo_ocr),
    identity_ocr("身份证识别", 0.03F, R.string.identity_ocr),
    bank_card_ocr("银行卡识别", 0.02F, R.string.bank_card_ocr),
    driving_card_ocr("驾驶证识别", 0.04F, R.string.driving_card_ocr),
    vehicle_card_ocr("行驶证识别", 0.04F, R.string.vehicle_card_ocr),
    plate_card_ocr("车牌识别", 0.02F, R.string.license_plate_card_ocr),
    recognize_foods("菜品识别", 0.001F, R.string.recognize_foods, true),
    recognize_cars("车型识别", 0.005F, R.string.recognize_cars, true),
    recognize_logo("商标识别", 0F, R.string.recognize_logo, true),
    recognize_animal("动物识别", 0.002F, R.string.recognize_animal, true),
    recognize_plant("植物识别", 0.005F, R.string.recognize_plant, true),
    /**
     * Command id 0 instead of a resource id; since generated resource ids are non-zero,
     * findOcrTypeByCmdId(0) resolves to this constant.
     */
    recognize_verify("验证码识别", 0.04F, 0),

    recognize_scene_good_baidu(
            "通用物体和场景识别高级版",
            0.005F,
            R.string.recognize_scene_good_baidu, true),
    recognize_ingredient("果蔬识别", 0.003F, R.string.recognize_ingredient, true),
    recognize_landmark("地标识别", 0.005F, R.string.recognize_landmark, true),
    recognize_currency("货币识别", 0F, R.string.recognize_currency, true),
    recognize_redwine("红酒识别", 0F, R.string.recognize_redwine, true),
    receipt_ocr("通用票据识别", 0.03F, R.string.receipt_ocr),
    //其他类型识别
    qrcode_ocr("二维码识别", 0.03F, R.string.qrcode_ocr),
    handwriting_ocr("手写文字识别", 0.01F, R.string.handwriting_ocr),
    passport_ocr("护照识别", 0.07F, R.string.passport_ocr),
    vat_invoice_ocr("增值税发票识别", 0.05F, R.string.vat_invoice_ocr),
    numbers_ocr("数字识别", 0.004F, R.string.numbers_ocr),
    train_ticket_ocr("火车票识别", 0.04F, R.string.train_ticket_ocr),
    taxi_receipt_ocr("出租车票识别", 0.04F, R.string.taxi_receipt_ocr),
    ;

    private String description;
    private float cost;
    private int cmdId;
    private boolean image;

    /**
     * The three-argument form leaves image at its default false, so only constants built with the
     * four-argument form report true.
     */
    OcrType(String description, float cost, int cmdId) {
        this.description = description;
        this.cost = cost;
        this.cmdId = cmdId;
    }

    OcrType(String description, float cost, int cmdId, boolean isImage) {
        this.description = description;
        this.cost = cost;
        this.cmdId = cmdId;
        this.image = isImage;
    }

    /**
     * Linear scan in declaration order that returns the first constant with a matching cmdId, e.g.
     * R.string.recognize_logo yields recognize_logo.
     */
    public static OcrType findOcrTypeByCmdId(int cmdId) {
        for (OcrType ocrType : OcrType.values()) {
            if (cmdId == ocrType.getCmdId()) {
                return ocrType;
            }
        }
        // Any unmatched id falls back to general_word_ocr, so a caller cannot tell an unknown id
        // from a real general_word_ocr lookup.
        return general_word_ocr;
    }

    public int getCmdId() {
        return cmdId;
    }

    /**
     * Returned exactly as declared; several kinds use 0F.
     */
    public float getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }

    public boolean isImage() {
        return image;
    }

}
