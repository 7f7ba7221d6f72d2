/*
 * Carries a chosen file's path and a type code to subscribers; both are fixed when the event is
 * made.
 */
package com.elvator.rmbread.main.rx.events;

/**
 * A picked file and what kind of pick it was; type 0 is an image to recognise.
 */
public class FileSelectEvent {
    private final String filePath;
    private final int type;

    public FileSelectEvent(String filePath, int type) {
        this.filePath = filePath;
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getType() {
        return type;
    }
}
