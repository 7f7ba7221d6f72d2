package com.elvator.rmbread.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/**
 * The tab bar of the main screens (MainHelper on a BaseListActivity), on the Tools tab.
 */
public class TabBarTest extends AppTest {
    private ToolsActivity tools;
    private View content;

    @Before
    public void start() {
        bindSpeechApp();
        tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        content = tools.findViewById(R.id.content_layout);
        idle();
    }

    private String last() {
        List<String> spoken = spoken();
        return spoken.get(spoken.size() - 1);
    }

    private static void waitOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * One finger on the view with the id, moved by (dx, dy); a tap waits out the double-tap time.
     */
    private void touchOn(int id, float dx, float dy) {
        View view = tools.findViewById(id);
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        touch(content, at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f, dx, dy);
        waitOut();
    }

    private void twoFingers(float dx) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int step = 0; step < 2; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 100 + dx * step;
            at[1].x = 150 + dx * step;
            at[0].y = at[1].y = 20;
            int action = (step == 0 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (1 << 8);
            content.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100 + dx, 20, 0));
        waitOut();
    }

    private String started() {
        Intent intent = shadowOf(tools).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void swipesAndDpadMoveTheFocusThroughTabsTitleAndRows() {
        assertEquals("工具界面", last());
        touchOn(R.id.top_title, 0, 150);
        assertEquals("我的未选中", last());
        touchOn(R.id.top_title, 0, -150);
        assertEquals("工具已选中", last());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("相册未选中", last());
        for (int i = 0; i < 3; i++) {
            pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals("工具", last());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("颜色识别，识别物体的颜色", last());
        assertEquals(0, tools.mListView.getSelectedPosition());
    }

    @Test
    public void tapFocusesAndATapOnTheFocusedTabOrEnterOpensIt() {
        touchOn(R.id.tab_main, 0, 0);
        assertEquals("看看未选中", last());
        assertNull(started());
        touchOn(R.id.tab_main, 0, 0);
        assertEquals(".HomeActivity", started());
        touchOn(R.id.tab_photos, 0, 0);
        pressKey(tools, KeyEvent.KEYCODE_ENTER);
        assertEquals(".main.PhotosActivity", started());
        assertNull(started());
    }

    @Test
    public void starPoundDpadAndTwoFingerSwipesOpenTheNeighbouringTabs() {
        pressKey(tools, KeyEvent.KEYCODE_STAR);
        assertEquals(".main.PhotosActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_POUND);
        assertEquals(".main.MineActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(".main.PhotosActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(".main.MineActivity", started());
        twoFingers(150);
        assertEquals(".main.PhotosActivity", started());
        twoFingers(-150);
        assertEquals(".main.MineActivity", started());
        assertNull(started());
    }

    @Test
    public void backTwiceExitsTheApp() {
        touchOn(R.id.top_title, -150, 0);
        assertEquals("再次返回退出应用", last());
        assertEquals(0, exitStatusOf(() -> pressKey(tools, KeyEvent.KEYCODE_BACK)));
    }
}
