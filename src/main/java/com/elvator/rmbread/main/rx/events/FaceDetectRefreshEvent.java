/*
 * Empty event class; its type alone carries the signal.
 */
package com.elvator.rmbread.main.rx.events;

public class FaceDetectRefreshEvent {
}
