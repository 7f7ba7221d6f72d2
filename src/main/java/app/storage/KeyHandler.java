package app.storage;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Turns key presses into taps for a KeyTapListener: the first down of each press is a tap, while
 * the repeats of a held key are not. Screens either feed it every key down and up, or attach it to
 * an activity, which then sees its key events before normal dispatch.
 */
public class KeyHandler {
    public interface KeyTapListener {
        /**
         * Returns true when the tap is handled; an attached handler then keeps the press from
         * normal dispatch.
         */
        boolean onKeyTap(int keyCode);
    }

    private KeyTapListener listener;
    private int pressedKey = KeyEvent.KEYCODE_UNKNOWN;
    private boolean consumed;

    public void register(KeyTapListener listener) {
        this.listener = listener;
    }

    /**
     * Hooks the activity's window, so key events reach this handler before the activity and its
     * views, and makes the activity the listener.
     */
    public <T extends Activity & KeyTapListener> void attach(T activity) {
        register(activity);
        Window window = activity.getWindow();
        Window.Callback original = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    if ("dispatchKeyEvent".equals(method.getName())) {
                        KeyEvent event = (KeyEvent) args[0];
                        boolean handled = event.getAction() == KeyEvent.ACTION_DOWN
                                ? keyDown(event.getKeyCode(), event) : keyUp(event.getKeyCode(), event);
                        if (handled) {
                            return true;
                        }
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    /**
     * Returns true when this press was a tap that the listener handled.
     */
    public boolean keyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0 && keyCode == pressedKey) {
            return consumed;
        }
        pressedKey = keyCode;
        consumed = listener != null && listener.onKeyTap(keyCode);
        return consumed;
    }

    /**
     * Ends the press; returns true when its tap was handled, so the release is not dispatched
     * either.
     */
    public boolean keyUp(int keyCode, KeyEvent event) {
        if (keyCode != pressedKey) {
            return false;
        }
        pressedKey = KeyEvent.KEYCODE_UNKNOWN;
        return consumed;
    }
}
