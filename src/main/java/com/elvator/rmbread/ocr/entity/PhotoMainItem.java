/*
 * Groups a folder's photo items under one list row. Both the shown and the spoken text are the
 * folder name followed by the word for folder. The list is stored as the same reference the caller
 * passed, so later changes to it show through getPhotoItems.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.common.ListItem;

import java.util.List;

public class PhotoMainItem extends ListItem {
    private String imageName;
    private List<PhotoItems> photoItems;

    public PhotoMainItem(String imageName, List<PhotoItems> photoItems) {
        this.imageName = imageName;
        this.photoItems = photoItems;
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    protected String getItem() {
        return imageName + "文件夹";
    }

    public List<PhotoItems> getPhotoItems() {
        return photoItems;
    }

    @Override
    protected String getSpeakString() {
        return imageName + "文件夹";
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setPhotoItems(List<PhotoItems> photoItems) {
        this.photoItems = photoItems;
    }
}
