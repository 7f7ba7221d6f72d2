/*
 * Names the dominant color in the centre of an NV21 preview frame. detectColor takes each pixel of
 * a square about one fifth of the shorter side, centred in the frame, and converts it from YUV to
 * RGB. It then turns RGB into hue in degrees and saturation and value in percent, and counts the
 * pixel under the first ColorType whose ranges contain it. The label of the type with the highest
 * count is returned. The single shared instance reuses one counts array, and detectColor is
 * synchronized so concurrent calls cannot mix their counts.
 */
package com.elvator.rmbread;

import java.util.Arrays;

/**
 * 颜色识别器
 *
 */
public class ColorDetector {

	private static final ColorDetector instance = new ColorDetector();
	/**
	 * Order decides matches: counting stops at the first type that fits. Together the integer
	 * bands cover hue 0-360, saturation 0-100 and value 0-100, so every pixel is counted exactly
	 * once.
	 */
	private final ColorType[] colorTypes = ColorType.values();
	/**
	 * Parallel to colorTypes by index.
	 */
	private final int[] colorCounts = new int[colorTypes.length];
	
	private ColorDetector() {
	}
	
	public static final ColorDetector getInstance() {
		return instance;
	}

	private enum ColorType {
		/**
		 * A value of 25 or less is black whatever the hue and saturation; above that, saturation
		 * of 10 or less is grey or white by value.
		 */
		BLACK("黑色", 0, 360, 0, 100, 0, 25),
		GREY("灰色", 0, 360, 0, 10, 26, 90),
		WHITE("白色", 0, 360, 0, 10, 91, 100),
		RED("红色", 0, 25, 11, 100, 26, 100),
		ORANGE("橙色", 26, 50, 11, 100, 26, 100),
		YELLOW("黄色", 51, 70, 11, 100, 26, 100),
		GREEN("绿色", 71, 100, 11, 100, 26, 100),
		CYAN("青色", 101, 180, 11, 100, 26, 100),
		BLUE("蓝色", 181, 270, 11, 100, 26, 100),
		VIOLET("紫色", 271, 320, 11, 100, 26, 100),
		PINK("粉红色", 321, 335, 11, 100, 26, 100),
		BRICKRED("砖红色", 336, 345, 11, 100, 26, 100),
		MAGENTA("品红色", 346, 360, 11, 100, 26, 100);
		
		final String label;
		final int hueMin;
		final int hueMax;
		final int satMin;
		final int satMax;
		final int valMin;
		final int valMax;
		
		ColorType(String label, int hueMin, int hueMax, int satMin, int satMax, int valMin, int valMax) {
			this.label = label;
			this.hueMin = hueMin;
			this.hueMax = hueMax;
			this.satMin = satMin;
			this.satMax = satMax;
			this.valMin = valMin;
			this.valMax = valMax;
		}
		
		public boolean matches(int hue, int sat, int val) {			
			return this.hueMax >= hue && hue >= this.hueMin && 
					this.satMax >= sat && sat >= this.satMin &&
					this.valMax >= val && val >= this.valMin;
		}
	}
	
	public synchronized String detectColor(byte[] rawBinaryData, int width, int height) {
		Arrays.fill(colorCounts, 0);
		int mostFrequent = 0;
		// Example: for 640x480, w = h = 96, boxLeft = 272 and boxTop = 192. The inclusive checks
		// below keep rows 192-288 and columns 272-368, a 97 by 97 square.
		int w = Math.min(width, height) / 5;
		int h = Math.min(width, height) / 5;
		int boxLeft = width / 2 - w / 2;
		int boxTop = height / 2 - h / 2;
		
		int rowStride = width;
		for (int i = 0; i != height; i++) {
			for (int j = 0; j != width; j++) {
				// 只统计画面中央区域
				if (i < boxTop || i > boxTop + h ||
						j < boxLeft || j > boxLeft + w) {
					continue;
				}
				
				int y = rawBinaryData[i * rowStride + j * 1] & 0xff;
				// Chroma starts after width*height luma bytes. One byte pair serves each 2x2
				// block, so a chroma row of width bytes covers two luma rows. NV21 keeps V (Cr)
				// before U (Cb).
				int cr = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2] & 0xff) - 128;
				int cb = (rawBinaryData[rowStride * height + i / 2 * rowStride + j / 2 * 2 + 1] & 0xff) - 128;
				// Shift sums approximate the BT.601 multipliers: R = Y + 1.402 Cr,
				// G = Y - 0.344 Cb - 0.714 Cr, B = Y + 1.772 Cb (1 + 1/2 + 1/4 + 1/64 ≈ 1.766).
				// Results are clamped to 0..255 below.
				int r = y + cr + (cr >> 2) + (cr >> 3) + (cr >> 5);
				int g = y - (cb >> 2) - (cb >> 4) - (cb >> 5) - (cr >> 1) - (cr >> 3) - (cr >> 4) - (cr >> 5);
				int b = y + cb + (cb >> 1) + (cb >> 2) + (cb >> 6);
				r = Math.max(Math.min(r, 255), 0);
				g = Math.max(Math.min(g, 255), 0);
				b = Math.max(Math.min(b, 255), 0);

				float hue = 0.0f;
				float sat = 0.0f;
				float val = 0.0f;
				float max = Math.max(r/255f, Math.max(g/255f, b/255f));
				float min = Math.min(r/255f, Math.min(g/255f, b/255f));
				// A black pixel would divide by zero, so its saturation is set to 0.
				if (max == 0) {
					sat = 0;
				} else {
					sat = 1 - min / max;
				}
				// Grey pixels have no hue; 0 is used for them.
				if (max == min) {
					hue = 0;
				} else {
					// Example: r=255, g=128, b=0 gives max 1, min 0 and hue about 30, which lands
					// in ORANGE.
					if (max == r/255f && g/255f >= b/255f) {
						hue = (g/255f - b/255f)/(max - min) * 60f;
					} else if (max == r/255f && g/255f < b/255f) {
						hue = (g/255f - b/255f)/(max - min) * 60f + 360f;
					} else if (max == g/255f) {
						hue = (b/255f - r/255f)/(max - min) * 60f + 120f;
					} else if (max == b/255f) {
						hue = (r/255f - g/255f)/(max - min) * 60f + 240f;
					}
				}
				// Scaled to percent and truncated by the int casts below, so a value of 25.9
				// counts as 25 and stays BLACK.
				val = max * 100f;
				sat = sat * 100f;
				for (int x = 0; x != colorTypes.length; x++) {
					if (colorTypes[x].matches((int)hue, (int)sat, (int)val)) {
						colorCounts[x]++;
						break;
					}
				}
			}
		}
		mostFrequent = 0;
		// Ties keep the lower index, so when all counts are zero the result is BLACK.
		for (int i = 1; i != colorTypes.length; i++) {
			if (colorCounts[i] > colorCounts[mostFrequent]) {
				mostFrequent = i;
			}
		}
		return colorTypes[mostFrequent].label;
	}
}
