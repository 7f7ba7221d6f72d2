package com.elvator.caption;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app maker's on-device image captioner (a native model, not served). It
 * describes what the pixels show plainly: the picture's shape and size, how bright it is and its
 * main colours with their shares (to the nearest 5 per cent). The backend stand-in's AI services
 * describe pictures the same way.
 */
public class ImageCaptioner {
    /**
     * The caption of bitmap; the flag (the model's speed setting) changes nothing here.
     */
    public String caption(Bitmap bitmap, boolean fast) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return describe(pixels, width, height);
    }

    public static String describe(int[] argb, int width, int height) {
        Map<String, Integer> counts = new TreeMap<>();
        long light = 0;
        int step = Math.max(1, argb.length / 20000);
        int samples = 0;
        float[] hsv = new float[3];
        for (int i = 0; i < argb.length; i += step, samples++) {
            int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            light += (r * 299 + g * 587 + b * 114) / 1000;
            java.awt.Color.RGBtoHSB(r, g, b, hsv);
            counts.merge(colourName(hsv), 1, Integer::sum);
        }
        long brightness = light / Math.max(1, samples);
        StringBuilder text = new StringBuilder("这是一张宽").append(width).append("像素、高").append(height).append("像素的")
                .append(width > height ? "横向" : width < height ? "竖向" : "方形").append("图片，画面")
                .append(brightness > 170 ? "明亮" : brightness < 85 ? "偏暗" : "亮度适中").append("，主要颜色是");
        final int total = samples;
        counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(3)
                .filter(e -> e.getValue() * 10 >= total).forEach(e -> text.append(e.getKey())
                        .append("（约占百分之").append(Math.round(e.getValue() * 20f / total) * 5).append("）、"));
        text.setLength(text.length() - 1);
        return text.append("。").toString();
    }

    /**
     * The name of a colour by its hue (0 to 1), saturation and brightness.
     */
    private static String colourName(float[] hsv) {
        if (hsv[2] < 0.2f) {
            return "黑色";
        }
        if (hsv[1] < 0.15f) {
            return hsv[2] > 0.85f ? "白色" : "灰色";
        }
        String[] names = {"红色", "橙色", "黄色", "绿色", "青色", "蓝色", "紫色", "粉红色", "红色"};
        float[] ends = {15, 45, 70, 165, 200, 260, 300, 345, 360};
        int i = 0;
        while (hsv[0] * 360 >= ends[i] && i < ends.length - 1) {
            i++;
        }
        return names[i];
    }
}
