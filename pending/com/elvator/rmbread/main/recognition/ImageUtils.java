package com.elvator.rmbread.main.recognition;

/**
 * Placeholder so that MainHelper builds before the "AI description, scene Q&A and text
 * recognition" issue brings the real ImageUtils into the build. The real class, once built,
 * replaces this one; then delete this file.
 */
public class ImageUtils {
    public static long getVideoDuration(String filePath) {
        return 0;
    }
}
