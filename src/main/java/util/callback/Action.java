/*
 * A callback with no argument and no result, run through call.
 */
package util.callback;

/**
 * A step to run once something is done.
 */
public interface Action {
    void call();
}
