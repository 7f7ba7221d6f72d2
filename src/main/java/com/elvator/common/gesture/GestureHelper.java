package com.elvator.common.gesture;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports one-finger gestures on a view to the listener set for their id: 1 swipe up, 2 swipe
 * down, 3 swipe left, 4 swipe right, 20 single tap. A touch that moves less than the touch slop is
 * a tap; one that moves at least three slops is a swipe along its longer axis; anything between,
 * or any touch with a second finger, is no gesture.
 */
public class GestureHelper implements View.OnTouchListener {
    public interface OnGestureListener {
        void onGesture(int gesture, MotionEvent event);
    }

    private final SparseArray<OnGestureListener> listeners = new SparseArray<>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean multiTouch;

    public GestureHelper(Context context, View view) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    public void setGestureListener(int gesture, OnGestureListener listener) {
        listeners.put(gesture, listener);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                int gesture = multiTouch ? 0 : classify(event.getX() - downX, event.getY() - downY);
                OnGestureListener listener = listeners.get(gesture);
                if (listener != null) {
                    listener.onGesture(gesture, event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private int classify(float dx, float dy) {
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        if (ax < touchSlop && ay < touchSlop) {
            return 20;
        }
        if (Math.max(ax, ay) < 3 * touchSlop) {
            return 0;
        }
        if (ax > ay) {
            return dx < 0 ? 3 : 4;
        }
        return dy < 0 ? 1 : 2;
    }
}
