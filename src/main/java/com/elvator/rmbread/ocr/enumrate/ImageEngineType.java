/*
 * Image recognition engine choices, each with a display label read through getDescription.
 */
package com.elvator.rmbread.ocr.enumrate;

public enum ImageEngineType {
    baidu("百度识别引擎"),
    tengxun("腾讯识别引擎");

    private String description;

    ImageEngineType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
