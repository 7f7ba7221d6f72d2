package com.elvator.rmbread;

/**
 * Whom a decode thread tells besides its screen; the capture screen passes none.
 */
interface DecodeCallback {
}
