package common.functions;

/**
 * A step to run once something is done.
 */
public interface Action {
    void call();
}
