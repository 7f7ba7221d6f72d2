/*
 * A callback taking two values of separate types and returning nothing.
 */
package util.callback;

public interface ResultCallback<A, B> {
    void call(A first, B second);
}
