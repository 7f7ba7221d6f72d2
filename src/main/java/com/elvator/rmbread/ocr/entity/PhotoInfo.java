/*
 * Holds the metadata of one photo file (title, tag, time, location, quality, resolution, size,
 * path, face info and text description) and builds a summary line from the optional parts. The
 * path in url is what isExists checks on disk and what rename replaces. The full constructor sets
 * every field except ocrDesc, which only setOcrDesc fills.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.Date;

public class PhotoInfo {
    private int id;
    private String title;
    private String tag;//标签
    private Date cdate;
    private String address;
    private String quality;
    private String resolving_power;
    private long size;
    private String url;
    private String faceInfo;// 人脸的相关信息
    private String ocrDesc;    // 文字描述

    public PhotoInfo() {
        super();
    }

    /**
     * ocrDesc is not a parameter here, so it stays null until setOcrDesc is called and is then
     * missing from getDescription.
     */
    public PhotoInfo(int id, String title, String tag, Date cdate, String address, String quality,
                     String resolving_power, long size, String url, String faceInfo) {
        super();
        this.id = id;
        this.title = title;
        this.tag = tag;
        this.cdate = cdate;
        this.address = address;
        this.quality = quality;
        this.resolving_power = resolving_power;
        this.size = size;
        this.url = url;
        this.faceInfo = faceInfo;
    }

    public String getAddress() {
        return address;
    }

    public Date getCdate() {
        return cdate;
    }

    public String getDescription() {
        // Face info, address and size add "，" only when something precedes them.
        StringBuilder sb = new StringBuilder();
        // Parts appear in a fixed order: text description, face info, address, then size. Only an
        // address and 2048 bytes gives the address, a comma, and the size label with the
        // OcrSettings-formatted size. With nothing set, the result is an empty string.
        if (!Fusion.isEmpty(ocrDesc)) {
            sb.append(ocrDesc);
        }
        if (!Fusion.isEmpty(faceInfo)) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(faceInfo);
        }
        if (!Fusion.isEmpty(address)) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append(address);
        }
        // A size of 0 or less is treated as unknown and left out.
        if (size > 0) {
            if (sb.length() > 0) {
                sb.append("，");
            }
            sb.append("大小：").append(OcrSettings.formatSize(size));
        }
        return sb.toString();
    }

    public String getFaceInfo() {
        return faceInfo;
    }

    public int getId() {
        return id;
    }

    public String getOcrDesc() {
        return ocrDesc;
    }

    public String getQuality() {
        return quality;
    }

    public String getResolving_power() {
        return resolving_power;
    }

    public long getSize() {
        return size;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Checks the file system on every call. url must not be null, because the File constructor
     * rejects a null path.
     */
    public boolean isExists() {
        return new File(url).exists();
    }

    /**
     * Only the stored title and path change: title becomes the new file's name and url its
     * absolute path. The file itself is not moved here, so call this after the move has succeeded.
     */
    public void rename(File newFile) {
        title = newFile.getName();
        url = newFile.getAbsolutePath();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public void setFaceInfo(String faceInfo) {
        this.faceInfo = faceInfo;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOcrDesc(String ocrDesc) {
        this.ocrDesc = ocrDesc;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setResolving_power(String resolving_power) {
        this.resolving_power = resolving_power;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
