package com.vivo.speechsdk.module.api.session;

/**
 * Stand-in for the vivo speech SDK's session module (vendor SDK, not served by any registry).
 */
public interface ISessionCollectFactory {
    ISessionCollect getTtsSessionCollect();
}
