package com.vivo.speechsdk.module.api.coder;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's audio coder module (vendor SDK, not served by any registry).
 */
public interface ICoderFactory {
    IDecoder createDecoderService(Bundle params);
}
