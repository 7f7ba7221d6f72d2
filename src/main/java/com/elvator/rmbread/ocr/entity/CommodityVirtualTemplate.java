package com.elvator.rmbread.ocr.entity;

/**
 * The template a virtual commodity is made from, as the server sends it. The app reads none of
 * its fields.
 */
public class CommodityVirtualTemplate {
}
