/*
 * Turns a view's raw touch events into numbered gestures with one state machine in onTouch. A
 * touch starts in DOWN. Timers on the main handler move a still finger to explore or long press,
 * moving past the slop makes it a swipe or a drag, a second finger makes it a two-finger gesture,
 * and lifting the finger classifies it. Every result goes through report, which stores the covered
 * y range in gesture and calls onGesture, where the registered listener or the left-swipe default
 * handles it.
 */
package com.elvator.common.gesture;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Recognises the app's touch gestures on a view and reports each by its id, the one numbering
 * that every gesture class of the app shares:
 * <ul>
 * <li>1, 2, 3, 4: one-finger swipe up, down, left, right; 7: up then down; 8: down then up.</li>
 * <li>20: tap; 21: double tap. While 21 has a listener, a tap is reported once no second tap
 * follows within the double-tap time.</li>
 * <li>22: the finger rests without moving, and what lies under it is explored; 25: each move of a
 * finger that rested first or moves slower than a swipe; 23: long press; 26: each move after a
 * long press; 27: the finger of 22, 23, 25 or 26 is lifted.</li>
 * <li>-11, -10, -9, -8: two-finger swipe up, down, left, right; -12: two-finger tap.</li>
 * </ul>
 * A touch that moves less than the touch slop is a tap; a swipe must cover three slops.
 * Subclasses are the same detector under the names their callers know it by.
 */
public class GestureRecognizer implements View.OnTouchListener {
    /**
     * What a gesture covered: for swipes the y of its start and end, for each step of a drag the y
     * where the step began and where it ends.
     */
    public static class Gesture implements TouchGestureDetector.GestureInfo {
        private final float start;
        private final float end;

        Gesture(float start, float end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public float getStart() {
            return start;
        }

        @Override
        public float getEnd() {
            return end;
        }
    }

    public interface Listener {
        void onGesture(MotionEvent event, Gesture gesture);
    }

    /**
     * A finger that rests this long explores; a one-finger move that lasts longer is a drag.
     */
    private static final int EXPLORE_DELAY = 300;
    /**
     * A one-finger move that is still a swipe this many ms after going down becomes a drag, when
     * drags are on.
     */
    private static final int SWIPE_TIME = 500;

    /**
     * DOWN is still undecided, SWIPE a fast move, EXPLORE a resting finger, DRAG a slow move, LONG
     * a held finger, LONG_DRAG a move after a hold, and MULTI two fingers.
     */
    private static final int IDLE = 0, DOWN = 1, SWIPE = 2, EXPLORE = 3, DRAG = 4, LONG = 5, LONG_DRAG = 6,
            MULTI = 7;

    protected final Context context;
    /**
     * While set, a left swipe with no listener goes back on the activity.
     */
    protected boolean defaultsEnabled = true;
    /**
     * When off, ids 22, 25, 26 and 27 are never reported and slow moves stay swipes; long press is
     * still reported.
     */
    protected boolean dragEnabled = true;
    protected int longPressTimeout = ViewConfiguration.getLongPressTimeout();

    private final SparseArray<Listener> listeners = new SparseArray<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private int state = IDLE;
    /**
     * Positions of the current touch: the down point, the last reported drag point, and the
     * highest and lowest y reached, which the up-then-down swipes need.
     */
    private float downX, downY, lastX, lastY, minY, maxY;
    private long downTime;
    /**
     * The second finger's start point, later replaced by the averaged travel of both fingers once
     * multiMeasured is set.
     */
    private float multiDx, multiDy;
    private boolean multiMeasured;
    private boolean secondTap;
    /**
     * A copy of a first tap, held until the double-tap time runs out; the tap runnable reports it
     * and recycles it.
     */
    private MotionEvent pendingTap;
    private Gesture gesture;

    private final Runnable explore = () -> {
        if (state == DOWN) {
            state = EXPLORE;
            // Acts only if the finger has neither moved nor been joined by another since it went
            // down.
            reportAt(22, lastX, lastY);
        }
    };
    private final Runnable longPress = () -> {
        // Also fires from EXPLORE, so a finger resting past the long-press time goes from explore
        // to long press.
        if (state == DOWN || state == EXPLORE) {
            state = LONG;
            reportAt(23, lastX, lastY);
        }
    };
    private final Runnable tap = () -> {
        MotionEvent event = pendingTap;
        pendingTap = null;
        if (event != null) {
            // The first tap is reported only when no second touch began within the double-tap
            // time.
            report(20, event, downY, downY);
            event.recycle();
        }
    };

    public GestureRecognizer(Context context, View view) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    public void register(int id, Listener listener) {
        listeners.put(id, listener);
    }

    /**
     * Hands a recognised gesture to its listener; subclasses may refuse one before that.
     */
    protected void onGesture(int id, MotionEvent event) {
        Listener listener = listeners.get(id);
        if (listener != null) {
            listener.onGesture(event, gesture);
        } else if (defaultsEnabled && id == 3 && context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    private void report(int id, MotionEvent event, float start, float end) {
        gesture = new Gesture(start, end);
        onGesture(id, event);
    }

    private void reportAt(int id, float x, float y) {
        // Explore is dropped when drags are off, but a long press always gets through.
        if (!dragEnabled && id != 23) {
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Timer-driven gestures have no real event, so one is made at the last finger position and
        // recycled as soon as the listener returns; listeners must not keep it.
        MotionEvent event = MotionEvent.obtain(downTime, now, MotionEvent.ACTION_DOWN, x, y, 0);
        report(id, event, y, y);
        event.recycle();
    }

    private boolean moved(float x, float y) {
        return Math.abs(x - downX) >= touchSlop || Math.abs(y - downY) >= touchSlop;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels timers left from the last one before they can fire on its
                // stale state.
                handler.removeCallbacks(explore);
                handler.removeCallbacks(longPress);
                // A touch that starts while a tap waits is the second of a double tap; the waiting
                // tap is dropped either way.
                secondTap = pendingTap != null;
                if (secondTap) {
                    handler.removeCallbacks(tap);
                    pendingTap.recycle();
                    pendingTap = null;
                }
                state = DOWN;
                downX = lastX = x;
                downY = lastY = minY = maxY = y;
                downTime = event.getEventTime();
                multiMeasured = false;
                handler.postDelayed(explore, EXPLORE_DELAY);
                handler.postDelayed(longPress, longPressTimeout);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == DOWN || state == SWIPE) {
                    cancelTimers();
                    state = MULTI;
                    // Pointer 0's position restarts the measurement, and pointer 1's start goes
                    // into multiDx and multiDy.
                    downX = x;
                    downY = y;
                    multiDx = event.getX(1);
                    multiDy = event.getY(1);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (state == MULTI && !multiMeasured && event.getPointerCount() > 1) {
                    // Both fingers are still there: their average travel is the gesture's.
                    multiMeasured = true;
                    float dx1 = event.getX(1) - multiDx;
                    float dy1 = event.getY(1) - multiDy;
                    // Fingers that moved 40 and 60 pixels right give a two-finger travel of 50.
                    multiDx = (x - downX + dx1) / 2;
                    multiDy = (y - downY + dy1) / 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (state == DOWN && moved(x, y)) {
                    cancelTimers();
                    state = SWIPE;
                }
                // Checked on every move, so a swipe still going after 500 ms turns into a drag,
                // and its steps are reported from here on.
                if (state == SWIPE && dragEnabled && event.getEventTime() - downTime > SWIPE_TIME) {
                    state = DRAG;
                }
                if (state == EXPLORE && moved(x, y)) {
                    handler.removeCallbacks(longPress);
                    state = DRAG;
                }
                if (state == LONG && moved(x, y)) {
                    state = LONG_DRAG;
                }
                // Each step reports from the previous point to this one; after a swipe turns into
                // a drag, the first step starts at the down point.
                if (state == EXPLORE || state == DRAG || state == LONG_DRAG) {
                    if (dragEnabled) {
                        report(state == LONG_DRAG ? 26 : 25, event, lastY, y);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                cancelTimers();
                int ended = state;
                state = IDLE;
                if (ended == DOWN) {
                    onTap(event);
                } else if (ended == SWIPE) {
                    int id = classify(x - downX, y - downY, y);
                    if (id != 0) {
                        report(id, event, downY, y);
                    }
                } else if (ended == MULTI) {
                    // Uses the averaged travel measured when the first finger lifted, or else the
                    // up event's position against the down point.
                    int id = classifyMulti(multiMeasured ? multiDx : x - downX, multiMeasured ? multiDy : y - downY);
                    if (id != 0) {
                        report(id, event, downY, y);
                    }
                } else if (ended != IDLE && dragEnabled) {
                    report(27, event, lastY, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTimers();
                state = IDLE;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view's own click and scroll handling never sees it.
        return true;
    }

    private void cancelTimers() {
        handler.removeCallbacks(explore);
        handler.removeCallbacks(longPress);
    }

    private void onTap(MotionEvent event) {
        // Without a double-tap listener, a tap is reported at once, with no wait.
        if (listeners.get(21) == null) {
            report(20, event, downY, downY);
        } else if (secondTap) {
            report(21, event, downY, downY);
        } else {
            pendingTap = MotionEvent.obtain(event);
            handler.postDelayed(tap, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    private int classify(float dx, float dy, float endY) {
        // With a touch slop of 8, a swipe needs 24 pixels. A touch that goes down at 100, reaches
        // 60 at its highest and lifts at 95 with little sideways travel rose 40 and came back 35,
        // so it is 7.
        int swipe = 3 * touchSlop;
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        if (ax < swipe && downY - minY >= swipe && endY - minY >= swipe) {
            return 7;
        }
        if (ax < swipe && maxY - downY >= swipe && maxY - endY >= swipe) {
            return 8;
        }
        if (Math.max(ax, ay) < swipe) {
            return 0;
        }
        // Ties go to the vertical axis; y grows downward, so a negative dy is up.
        if (ax > ay) {
            return dx < 0 ? 3 : 4;
        }
        return dy < 0 ? 1 : 2;
    }

    private int classifyMulti(float dx, float dy) {
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        // Less than one slop in both axes is a two-finger tap; between one and three slops nothing
        // is reported.
        if (Math.max(ax, ay) < touchSlop) {
            return -12;
        }
        if (Math.max(ax, ay) < 3 * touchSlop) {
            return 0;
        }
        if (ax > ay) {
            return dx < 0 ? -9 : -8;
        }
        return dy < 0 ? -11 : -10;
    }
}
