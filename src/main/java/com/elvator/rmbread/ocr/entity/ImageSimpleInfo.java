/*
 * Holds an image location and the text that goes with it as a plain mutable pair; both can be
 * replaced after construction through the setters.
 */
package com.elvator.rmbread.ocr.entity;

/**
 * One page of the photo viewers: the image file and what is spoken when the page is turned to.
 */
public class ImageSimpleInfo {
    private String url;
    private String description;

    public ImageSimpleInfo(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
