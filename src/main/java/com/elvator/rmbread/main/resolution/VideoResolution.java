/*
 * Video recording quality presets, each holding a label, a description, a frame size, a bitrate
 * and a level used for lookup and ordering. supportedResolutions maps the camera's reported video
 * sizes onto these presets, falling back to all of them when the camera reports none.
 */
package com.elvator.rmbread.main.resolution;

import android.hardware.Camera;

import com.elvator.rmbread.face.CameraRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum VideoResolution {
    low("低清晰度(360p)", "适合普通视频播放和一些流媒体平台，质量较为清晰，但文件相对较小，适合视频理解。", 640, 480, 1000000, 0),
    high("高清晰度(720p)", "大部分视频流媒体平台和高清视频录制，适合播放高清内容。", 1280, 720, 3000000, 2),
    superHigh("超高清晰度(1080p)", "常用于高质量视频录制，适合大多数高清电视、显示器和流媒体平台。", 1920, 1080, 5000000, 3),
    ultraHigh("超高清晰度(4K)", "适合高质量视频录制，适合大多数高清电视、显示器和流媒体平台。", 3840, 2160, 10000000, 4),
    largeUltraHigh("超高清晰度(8K)", "适合高质量视频录制，适合大多数高清电视、显示器和流媒体平台。", 7680, 4320, 20000000, 5);

    private final String displayName;
    private final String description;
    private final int width;
    private final int height;
    private final int bitrate;
    /**
     * Levels are 0, 2, 3, 4 and 5; no preset uses 1.
     */
    private int level;
    VideoResolution(String displayName, String description, int width, int height, int bitrate, int level) {
        this.displayName = displayName;
        this.description = description;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.level = level;
    }

    /**
     * Linear scan by level; any unmatched level falls back to high, so findByLevel(1) returns
     * high.
     */
    public static VideoResolution findByLevel(int level) {
        for (VideoResolution resolution : values()) {
            if (resolution.level == level) {
                return resolution;
            }
        }
        return VideoResolution.high;
    }

    /**
     * Only four exact sizes are matched, and the set drops duplicates, so largeUltraHigh appears
     * only in the fallback. For example, sizes 1920x1080, 1280x720 and 800x600 give [high,
     * superHigh]. If sizes are reported but none match, the result is an empty list.
     */
    public static List<VideoResolution> supportedResolutions() {
        // 获取支持的视频分辨率
        List<Camera.Size> videoSizes = CameraRecorder.getInstance().getSupportedVideoSizes();
        if (videoSizes != null && !videoSizes.isEmpty()) {
            Set<VideoResolution> resolutions = new HashSet<>();
            // 根据支持的视频分辨率选择清晰度
            if (!videoSizes.isEmpty()) {
                for (Camera.Size size : videoSizes) {
                    int width = size.width;
                    int height = size.height;
                    if (width == 3840 && height == 2160) {
                        //4k
                        resolutions.add(VideoResolution.ultraHigh);
                    }
                    //1080p
                    if (width == 1920 && height == 1080) {
                        resolutions.add(VideoResolution.superHigh);
                    }
                    //720p
                    if (width == 1280 && height == 720) {
                        resolutions.add(VideoResolution.high);
                    }
                    //480p
                    if (width == 640 && height == 480) {
                        resolutions.add(VideoResolution.low);
                    }
                }
            }
            List<VideoResolution> list = new ArrayList<>(resolutions);
            // 根据level进行排序，从低到高
            Collections.sort(list, (r1, r2) -> r1.level - r2.level);
            // Returns a mutable list, whereas the fallback from Arrays.asList is fixed-size.
            return new ArrayList<>(list);
        }

        // With no camera sizes, every preset is returned in declaration order, which is also
        // ascending level order.
        return Arrays.asList(values());
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getDescription() {
        return description;
    }

    public int getHeight() {
        return height;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getLevel() {
        return level;
    }

    public int getWidth() {
        return width;
    }
}
