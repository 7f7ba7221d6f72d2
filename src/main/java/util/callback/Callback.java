/*
 * Implementers write only onEvent; the default Action1.call passes each Rx value to it unchanged.
 */
package util.callback;

import rx.functions.Action1;

/**
 * A callback with one value. It is an Rx action too, so a screen that is a Callback can hear the
 * event bus through RxEventUtil.
 */
public interface Callback<T> extends Action1<T> {
    void onEvent(T value);

    @Override
    default void call(T value) {
        onEvent(value);
    }
}
