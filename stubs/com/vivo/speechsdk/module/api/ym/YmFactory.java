package com.vivo.speechsdk.module.api.ym;

import android.os.Bundle;

import com.vivo.speechsdk.module.api.tts.ITTSService;

/**
 * Stand-in for the vivo speech SDK's "Ym" TTS module (vendor SDK, not served by any registry). The stand-in SDK has no such
 * module, so engine mode 4 finds none.
 */
public interface YmFactory {
    ITTSService createTTSService(Bundle params);
}
