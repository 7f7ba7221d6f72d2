/*
 * Accepts a Content-Type as media by its prefix alone, so any parameters after a semicolon don't
 * matter; null is never media.
 */
package com.elvator.rmbread.main.media;

/**
 * Tells the media types the AI models take, by a Content-Type header such as "image/jpeg" or
 * "video/mp4; charset=binary".
 */
public class MimeType {
    public static boolean isMediaMimeType(String contentType) {
        return contentType != null && (contentType.startsWith("image/") || contentType.startsWith("video/"));
    }
}
