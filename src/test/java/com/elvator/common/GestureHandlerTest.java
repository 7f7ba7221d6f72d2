/*
 * Drives a GestureHandler attached to a plain View with synthetic MotionEvents under Robolectric.
 * It checks which registered gesture ids fire and in what order. setUp registers one listener per
 * expected id, each appending its id to seen, with start and end added for id 26. The helpers give
 * every event of a gesture the same down time and advance the main looper's clock so the handler's
 * timed decisions run.
 */
package com.elvator.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.gesture.GestureHandler;
import com.elvator.rmbread.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The one gesture numbering that every screen's detector reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureHandlerTest {
    private final List<String> seen = new ArrayList<>();
    private View view;
    /**
     * Down time shared by every event of one gesture, which ties each move and lift to its press.
     */
    private long down;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity);
        GestureHandler handler = new GestureHandler(activity, view);
        for (int id : new int[]{1, 2, 3, 4, 7, 8, 20, 21, 22, 23, 25, 26, 27, -8, -9, -10, -11, -12}) {
            // Only id 26 records its start and end, so a test can check the span of each drag
            // step.
            handler.register(id, (event, info) -> seen.add(id + (id == 26 ? ":" + info.getStart() + ">" + info.getEnd() : "")));
        }
    }

    private void event(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
    }

    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One finger through the points, 50 ms apart; the finger lands on the first and lifts at the last.
     */
    private void finger(float... xy) {
        down = SystemClock.uptimeMillis();
        event(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            wait(50);
            // The last point pair becomes ACTION_UP and earlier ones ACTION_MOVE. With two points
            // the gesture is a press and a lift 50 ms later.
            event(i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // The 400 ms pause lets timers still pending from this gesture run before the next gesture
        // begins.
        wait(400);
    }

    private void twoFingers(float dx, float dy) {
        AppTest.twoFingers(view, dx, dy);
        wait(400);
    }

    @Test
    public void swipesTapsAndTwoFingerGesturesHaveTheirIds() {
        // Swipes up, down, left and right, then up-and-back, down-and-back and a tap, expected as
        // 1, 2, 3, 4, 7, 8 and 20.
        finger(100, 300, 100, 200, 100, 100);
        finger(100, 100, 100, 200, 100, 300);
        finger(300, 100, 200, 100, 100, 100);
        finger(100, 100, 200, 100, 300, 100);
        finger(100, 300, 100, 100, 100, 300);
        finger(100, 100, 100, 300, 100, 100);
        finger(100, 100, 100, 100);
        // Two-finger swipes left, right, up and down and a two-finger tap, expected as -9, -8,
        // -11, -10 and -12.
        twoFingers(-200, 0);
        twoFingers(200, 0);
        twoFingers(0, -200);
        twoFingers(0, 200);
        twoFingers(0, 0);
        assertEquals(List.of("1", "2", "3", "4", "7", "8", "20", "-9", "-8", "-11", "-10", "-12"), seen);
    }

    @Test
    public void secondTapWithinTheDoubleTapTimeIsADoubleTapOnly() {
        down = SystemClock.uptimeMillis();
        // A tap with no pause, then a second tap 100 ms later. Only 21 is expected, with no 20 for
        // either tap.
        event(MotionEvent.ACTION_DOWN, 100, 100);
        event(MotionEvent.ACTION_UP, 100, 100);
        wait(100);
        finger(100, 100, 100, 100);
        assertEquals(List.of("21"), seen);
    }

    @Test
    public void restingExploresThenDragsAndLongPressDragsReportTheirSteps() {
        down = SystemClock.uptimeMillis();
        // First a press held 350 ms, then moved and lifted, expected as 22, 25, 27.
        event(MotionEvent.ACTION_DOWN, 100, 100);
        wait(350);
        event(MotionEvent.ACTION_MOVE, 100, 200);
        event(MotionEvent.ACTION_UP, 100, 200);
        down = SystemClock.uptimeMillis();
        // Then a press held 600 ms and moved twice, expected as 22 and 23, then one 26 per move
        // spanning from the previous y, then 27.
        event(MotionEvent.ACTION_DOWN, 100, 100);
        wait(600);
        event(MotionEvent.ACTION_MOVE, 100, 150);
        event(MotionEvent.ACTION_MOVE, 100, 180);
        event(MotionEvent.ACTION_UP, 100, 180);
        assertEquals(List.of("22", "25", "27", "22", "23", "26:100.0>150.0", "26:150.0>180.0", "27"), seen);
    }

    @Test
    public void aSlowSwipeIsADrag() {
        // Thirteen points 50 px and 50 ms apart, so 600 px over 600 ms. It is expected to count as
        // a drag (25, 27), not a swipe.
        finger(100, 100, 100, 150, 100, 200, 100, 250, 100, 300, 100, 350, 100, 400, 100, 450, 100, 500, 100, 550, 100, 600, 100, 650, 100, 700);
        assertEquals(List.of("25", "27"), seen);
    }
}
