package util.callback;

public interface Callback<T> {
    void call(T value);
}
