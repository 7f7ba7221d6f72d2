package com.vivo.speechsdk.api;

/**
 * Stand-in for the vivo speech SDK's engine handle (vendor SDK, not served by any registry):
 * the synthesizer only asks whether its engine was destroyed.
 */
public interface IEngine {
    boolean isDestroy();
}
