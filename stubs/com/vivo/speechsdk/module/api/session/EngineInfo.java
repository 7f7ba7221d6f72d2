package com.vivo.speechsdk.module.api.session;

/**
 * Stand-in for the vivo speech SDK's engine record (vendor SDK, not served by any registry), kept by the session collector.
 */
public class EngineInfo {
    public String bizName;
    public String engine_id;
    public String mdName;
    public String mdVersion;
    public String mPkg;
    public int ent;
    public long initStartTime;
}
