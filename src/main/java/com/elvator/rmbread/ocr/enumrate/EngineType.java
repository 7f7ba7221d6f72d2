/*
 * Text recognition engine choices; each constant carries a display label, and the lowercase
 * constant names serve as the identifiers.
 */
package com.elvator.rmbread.ocr.enumrate;

public enum EngineType {
    baidu("百度文字识别（按次计费）"),
    xunfei("讯飞识别引擎"),
    tengxun("腾讯文字识别（免费）"),
    local("本地文字识别（免费）"),
    vivo("Vivo文字识别（免费）");

    private String description;

    EngineType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
