/*
 * Exercises the tab bar around the Tools tab through touches, key presses and two-finger swipes,
 * checking what is spoken and which activity is started. The start method builds a fresh
 * ToolsActivity for every test. It also keeps content_layout, the view that receives all synthetic
 * touches. touchOn turns a child's window position into content-relative coordinates. started
 * takes one started intent at a time, so repeated calls walk the started activities in order and
 * return null once none is left.
 */
package com.elvator.rmbread.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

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

    /**
     * One finger on the view with the id, moved by (dx, dy); a tap waits out the double-tap time.
     */
    private void touchOn(int id, float dx, float dy) {
        View view = tools.findViewById(id);
        // Both positions are in window coordinates, so their difference is the view's offset
        // inside content; half the view's size is added to hit its centre. For example, a tab at
        // window x 300 in content at x 0 with width 120 is touched at x 360.
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        touch(content, at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f, dx, dy);
        later(400);
    }

    private String started() {
        Intent intent = shadowOf(tools).getNextStartedActivity();
        // The short class name is relative to the app package, hence the leading dot in the
        // expected values.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void swipesAndDpadMoveTheFocusThroughTabsTitleAndRows() {
        assertEquals("工具界面", lastSpoken());
        // A vertical swipe on the title steps focus among the tabs. Down moves to a tab announced
        // as not selected, and up comes back to the current tab, announced as selected.
        touchOn(R.id.top_title, 0, 150);
        assertEquals("我的未选中", lastSpoken());
        touchOn(R.id.top_title, 0, -150);
        assertEquals("工具已选中", lastSpoken());
        // D-pad up from the current tab moves to another tab. Three downs then reach the title,
        // and one more reaches the first list row, at position 0.
        pressKey(tools, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("相册未选中", lastSpoken());
        for (int i = 0; i < 3; i++) {
            pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals("工具", lastSpoken());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("颜色识别，识别物体的颜色", lastSpoken());
        assertEquals(0, tools.mListView.getSelectedPosition());
    }

    @Test
    public void tapFocusesAndATapOnTheFocusedTabOrEnterOpensIt() {
        // The first tap only focuses the tab and starts nothing. A second tap on the same tab
        // starts HomeActivity.
        touchOn(R.id.tab_main, 0, 0);
        assertEquals("看看未选中", lastSpoken());
        assertNull(started());
        touchOn(R.id.tab_main, 0, 0);
        assertEquals(".HomeActivity", started());
        touchOn(R.id.tab_photos, 0, 0);
        // After a tap focuses the photos tab, ENTER opens it just as a second tap would, and
        // nothing else is started.
        pressKey(tools, KeyEvent.KEYCODE_ENTER);
        assertEquals(".main.PhotosActivity", started());
        assertNull(started());
    }

    @Test
    public void starPoundDpadAndTwoFingerSwipesOpenTheNeighbouringTabs() {
        // Star, D-pad left and a two-finger swipe right open PhotosActivity. Pound, D-pad right
        // and a two-finger swipe left open MineActivity.
        pressKey(tools, KeyEvent.KEYCODE_STAR);
        assertEquals(".main.PhotosActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_POUND);
        assertEquals(".main.MineActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(".main.PhotosActivity", started());
        pressKey(tools, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(".main.MineActivity", started());
        twoFingers(content, 150, 0);
        later(400);
        assertEquals(".main.PhotosActivity", started());
        twoFingers(content, -150, 0);
        later(400);
        assertEquals(".main.MineActivity", started());
        assertNull(started());
    }

    @Test
    public void backTwiceExitsTheApp() {
        // A left swipe on the title acts as a first back and only speaks a warning. The BACK key
        // right after it ends the process with status 0, as reported by exitStatusOf.
        touchOn(R.id.top_title, -150, 0);
        assertEquals("再次返回退出应用", lastSpoken());
        assertEquals(0, exitStatusOf(() -> pressKey(tools, KeyEvent.KEYCODE_BACK)));
    }
}
