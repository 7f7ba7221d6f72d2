/*
 * Static helpers that pick camera parameters: a preview size within a fixed pixel budget, and a
 * flash mode chosen from the modes the device reports. Both only read or edit the given
 * Camera.Parameters, and applying them to a camera is left to the caller.
 */
package com.elvator.rmbread;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CameraConfigurationUtils {

	public static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {

		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		if (supportedPreviewSizes == null) {
			Camera.Size defaultSize = parameters.getPreviewSize();
			if (defaultSize == null) {
				throw new IllegalStateException("Parameters contained no preview size!");
			}
			return new Point(defaultSize.width, defaultSize.height);
		}

		List<Camera.Size> previewSizesList = new ArrayList<>(supportedPreviewSizes);
		// Sorts by pixel count, largest first, so the first size within the budget is the biggest
		// one that fits.
		Collections.sort(previewSizesList, new Comparator<Camera.Size>() {
					@Override
					public int compare(Camera.Size a, Camera.Size b) {
						int aPixels = a.height * a.width;
						int bPixels = b.height * b.width;
						if (bPixels < aPixels) return -1;
						if (bPixels > aPixels) return 1;
						return 0;
					}
				});

		StringBuilder previewSizesString = new StringBuilder();
		for (Camera.Size supportedPreviewSize : previewSizesList)
			previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(':').append((float) supportedPreviewSize.width / supportedPreviewSize.height).append(' ');

		// Example: supported sizes 1280x720, 640x480 and 480x320 sort as 921600, 307200 and 153600
		// pixels, and the loop returns 480x320, the first with at most 480*320 = 153600. If every
		// size is larger, the largest is returned below; an empty list falls back to the current
		// preview size.
		for (int i = 0; i < previewSizesList.size(); i++) {
			Camera.Size suitablePreviewSize = previewSizesList.get(i);
			int realWidth = suitablePreviewSize.width;
			int realHeight = suitablePreviewSize.height;
			if (realWidth * realHeight <= 480 * 320) return new Point(realWidth, realHeight);
		}

		if (!previewSizesList.isEmpty()) {
			Camera.Size largestPreview = previewSizesList.get(0);
			return new Point(largestPreview.width, largestPreview.height);
		}

		Camera.Size defaultPreview = parameters.getPreviewSize();
		if (defaultPreview == null) {
			throw new IllegalStateException("Parameters contained no preview size!");
		}
		return new Point(defaultPreview.width, defaultPreview.height);
	}

	/**
	 * Returns the first of desiredModes, in the caller's order of preference, that the device
	 * supports; null when the supported list is null or nothing matches.
	 */
	private static String findFirstSupportedMode(String settingName, Collection<String> supportedModes, String... desiredModes) {
		if (supportedModes == null) return null;
		for (String desiredMode : desiredModes)
			if (supportedModes.contains(desiredMode)) return desiredMode;
		return null;
	}

	public static void setFlashlight(Camera.Parameters parameters, boolean on) {
		List<String> supportedModes = parameters.getSupportedFlashModes();
		String flashMode;
		if (on) {
			flashMode = findFirstSupportedMode("flash mode", supportedModes,
					Camera.Parameters.FLASH_MODE_TORCH,
					Camera.Parameters.FLASH_MODE_ON);
		} else {
			flashMode = findFirstSupportedMode("flash mode", supportedModes,
					Camera.Parameters.FLASH_MODE_OFF);
		}
		if (flashMode != null) {
			// Skips the setter when the mode already matches; when no supported mode was found,
			// the parameters stay untouched.
			if (!flashMode.equals(parameters.getFlashMode())) 
				parameters.setFlashMode(flashMode);
			
		}
	}
}
