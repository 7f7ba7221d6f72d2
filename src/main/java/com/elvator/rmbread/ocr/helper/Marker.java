package com.elvator.rmbread.ocr.helper;

/**
 * 仅作为标识类型
 * */
public interface Marker {
}
