/*
 * A runnable entry rather than a check: it prints the launcher screen's visible texts and the next
 * started activity and asserts nothing, so it passes whenever start-up does not throw. The backend
 * is started once per class before the test, and the speech app is installed before the activity
 * is built.
 */
package com.elvator.rmbread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as the host (README's start command): the backend stand-in is
 * started, the manifest's Application is built, the speech-app stand-in is installed, the LAUNCHER
 * activity is started, and what its screen shows is printed; the stand-in prints what is spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @BeforeClass
    public static void startBackend() throws Exception {
        AppTest.startBackend();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        AppTest.installSpeechApp(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The class comes from resolving the MAIN/LAUNCHER intent within this package, so the
        // manifest decides which activity starts; if nothing resolves, the dereference throws
        // here.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // asSubclass turns the resolved name into a Class of Activity and throws
        // ClassCastException if it is not one; the launch intent is passed so the activity sees
        // the intent of a real launch.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        // Runs what start-up posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("屏幕: " + name);
        print(activity.getWindow().getDecorView());
        // Only the first activity the screen started, if any, is printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("启动: " + next.getComponent().getClassName());
        }
    }

    /**
     * Depth-first walk of the view tree printing each visible TextView, subclasses included;
     * visibility is checked only on the TextView itself, so children of a hidden group are still
     * visited.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
