/*
 * Wraps java.util.Base64. Encoding uses the basic encoder. Decoding uses the MIME decoder, which
 * ignores any character outside the Base64 alphabet.
 */
package com.elvator.support;

/**
 * Standard Base64 with no line breaks, as it goes into JSON and data: URLs.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks in the input are skipped.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
