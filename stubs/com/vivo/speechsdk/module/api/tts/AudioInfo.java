package com.vivo.speechsdk.module.api.tts;

/**
 * Stand-in for the vivo speech SDK's audio frame (vendor SDK, not served by any registry). mStatus is 0 for the first frame,
 * 1 for a middle one and 2 for the last; mBeginPos and mEndPos are the text positions it speaks.
 */
public class AudioInfo {
    public byte[] mFrame;
    public int mFrameLength;
    public int mProgress;
    public int mBeginPos;
    public int mEndPos;
    public int mTotalFrameLength;
    public int mEncodeType;
    public int mStatus;
    public int mIsPreSynthesized;

    /** Drops the audio and clears the fields once the frame has been handed on. */
    public void recycle() {
        mFrame = null;
        mFrameLength = mProgress = mBeginPos = mEndPos = mTotalFrameLength = 0;
        mEncodeType = mStatus = mIsPreSynthesized = 0;
    }
}
