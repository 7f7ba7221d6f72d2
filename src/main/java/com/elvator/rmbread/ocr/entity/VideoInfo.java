/*
 * Holds a video's title, local path, size, date, duration and place, and builds a description text
 * from them. isExists checks url against the file system, so url is a local path. rename updates
 * title and url together after the file has moved.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.Date;

/**
 * Metadata for one recorded video, kept as JSON in its media store row like PhotoInfo.
 */
public class VideoInfo {
    private String title;
    private long size;
    private String url;
    private Date cdate;
    private int duration;
    private String address;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    /**
     * In milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Length, place and size, each left out when unknown.
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        // The parts present are joined with a full-width comma. With duration 0, an address and a
        // size above 0, the text is the address, then the comma, then the size part.
        if (duration > 0) {
            sb.append("时长：").append(VideoFileUtils.formatDuration(duration));
        }
        if (!Fusion.isEmpty(address)) {
            sb.append(sb.length() > 0 ? "，" : "").append(address);
        }
        if (size > 0) {
            sb.append(sb.length() > 0 ? "，" : "").append("大小：").append(OcrSettings.formatSize(size));
        }
        return sb.toString();
    }

    public boolean isExists() {
        // url must be set, since new File throws on null; only the local file system is checked.
        return new File(url).exists();
    }

    /**
     * Like PhotoInfo.rename: only the title and path follow the file, which the caller has moved.
     */
    public void rename(File newFile) {
        // title becomes the bare file name and url the absolute path.
        title = newFile.getName();
        url = newFile.getAbsolutePath();
    }
}
