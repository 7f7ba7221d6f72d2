package VideoHandle;

/**
 * Stand-in for EpMedia's editor listener (EpMedia runs ffmpeg: native code, not served); see
 * EpEditor.
 */
public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
