package com.vivo.speechsdk.module.api.player;

import android.os.Bundle;
import android.os.Looper;

/**
 * Stand-in for the vivo speech SDK's player module (vendor SDK, not served by any registry).
 */
public interface IPlayerFactory {
    /** The player runs on looper, or on the main looper when it is null. */
    IAudioPlayer createPlayer(Bundle params, Looper looper);

    IBuffer createBuffer(Bundle params);
}
