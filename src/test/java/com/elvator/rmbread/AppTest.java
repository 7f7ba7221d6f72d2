/*
 * Shared base for the app's Robolectric tests. Before each class it reads a certificate from the
 * test resources and starts BackendServer with it. Before each test it gives the package that
 * signature, resets the backend, clears MessageHelper's speech service and routes binds of the
 * speech action to a new SpeakServiceForApp. The helpers then drive the app from outside: they run
 * the main looper (idle, later, await), send touches, keys, dialog answers and permission results,
 * and read back what the speech service was told. Nearly every helper ends with idle(), so posted
 * work has run before the test asserts.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.MessageHelper;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.main.entity.UserDataResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.DMAccount;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.phoneapp.SpeakServiceForApp;
import com.elvator.server.BackendServer;
import com.elvator.support.ui.CommonListActivity;

import com.github.kevinsawicki.http.HttpRequest;

import lib.support.speech.SpeakService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.security.Permission;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the app (DMRMBApplication, built from the manifest) runs with the
 * speech-app stand-in installed, as on a device where the speech app is present.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set before each test from RuntimeEnvironment; the cast holds only while the manifest builds
     * DMRMBApplication.
     */
    protected DMRMBApplication app;
    /**
     * Replaced before each test by a newly set-up service, so its spoken list holds only what the
     * current test caused.
     */
    protected SpeakServiceForApp speechApp;
    /**
     * The certificate this run signs the app with: the package gets it, and the backend stand-in
     * encrypts the engine settings with it.
     */
    private static X509Certificate signer;

    /**
     * The backend stand-in runs before the app starts, since its start fetches the settings.
     */
    @BeforeClass
    public static void startBackend() throws CertificateException {
        // Read once per test class from signer.pem on the test classpath; every test in the class
        // shares the same certificate.
        signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(AppTest.class.getResourceAsStream("/signer.pem"));
        // Started with the same certificate that signAppAndResetBackend later gives the package,
        // so what the backend encrypts matches the app's signature.
        BackendServer.start(signer);
    }

    /**
     * Each test starts with the package signed by signer and with BackendServer's state from
     * earlier tests cleared by reset.
     */
    @Before
    public void signAppAndResetBackend() throws CertificateException {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager holds the app's PackageInfo, and replacing its signatures
        // array makes the app see signer's encoded bytes as its signing certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(signer.getEncoded())};
        BackendServer.reset();
    }

    @Before
    public void installSpeechApp() {
        app = (DMRMBApplication) RuntimeEnvironment.getApplication();
        // MessageHelper outlives a test; each test starts with no speech service bound.
        MessageHelper.getInstance().setSpeakService(null, null, null);
        // Calls the static overload below; the service it returns is the one spoken() reads.
        speechApp = installSpeechApp(app);
    }

    /**
     * Hands the speech-app stand-in to Robolectric's service binding, so that binding
     * com.elvator.phoneapp's SpeakServiceForApp action reaches it.
     */
    public static SpeakServiceForApp installSpeechApp(Application app) {
        // setupService creates the service and runs its onCreate, so onBind can be called right
        // away.
        SpeakServiceForApp service = Robolectric.setupService(SpeakServiceForApp.class);
        Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp").setPackage("com.elvator.phoneapp");
        // Binds made with this action and package receive the binder from service.onBind, and the
        // component name is what the connection callback is told.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.elvator.phoneapp", SpeakServiceForApp.class.getName()), service.onBind(intent));
        return service;
    }

    /**
     * Connects the speech app to MessageHelper, as a screen does once its binding is made, for
     * tests that speak without a screen.
     */
    protected void bindSpeechApp() {
        // Wraps the service's binder with SpeakService.Stub.asInterface, as a connected client
        // would, without going through bindService.
        MessageHelper.getInstance().setSpeakService(SpeakService.Stub.asInterface(speechApp.onBind(null)), null, null);
    }

    /**
     * What the speech app has said so far, once the main thread has run what is due.
     */
    protected List<String> spoken() {
        // Speech calls may still be posted to the main looper; idling first makes sure they reach
        // the service before the list is read.
        idle();
        return speechApp.spoken;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the speech app said last.
     */
    protected String lastSpoken() {
        // Each spoken() call idles again. With nothing spoken yet the index is -1 and get throws,
        // which fails the test.
        return spoken().get(spoken().size() - 1);
    }

    /**
     * Runs the main thread until condition holds, as other threads (the network) hand it work.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that is already true returns without idling.
        // Otherwise each round checks the 30 000 ms wall-clock deadline, runs the main looper,
        // then sleeps 10 ms to let other threads progress.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting after 30 s");
            }
            idle();
        }
    }

    /**
     * Waits until text has been spoken, running the main thread; work off it may say it.
     */
    protected void awaitSpoken(String text) throws InterruptedException {
        // The condition itself calls spoken(), which idles, so speech that a background thread
        // posted is both delivered and seen in the same round.
        await(() -> spoken().contains(text));
    }

    /**
     * Runs the main thread for ms of its time, as it passes.
     */
    protected static void later(long ms) {
        // idleFor moves the paused looper's clock forward by ms and runs every message that falls
        // due in that span, so delayed posts such as long-press timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The activity that starter started last, created and resumed.
     */
    protected static <T extends Activity> T started(Activity starter, Class<T> type) {
        // getNextStartedActivity takes the intent off the starter's record. If nothing was started
        // it returns null, and the next line throws.
        Intent intent = shadowOf(starter).getNextStartedActivity();
        // Fails with both class names when the starter opened some other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible with the started
        // intent, so it reads the same extras it would on a device.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The row of a list screen whose command id is id, or null.
     */
    protected static CmdItem row(CommonListActivity screen, int id) {
        // Scans in list order and returns the first command row with that id; rows that are not
        // CmdItem are skipped.
        for (ListItem item : screen.getListItems()) {
            if (item instanceof CmdItem && ((CmdItem) item).cmdStrId == id) {
                return (CmdItem) item;
            }
        }
        return null;
    }

    /**
     * Opens the row of a list screen whose command id is id, as a tap on it does.
     */
    protected static void open(CommonListActivity screen, int id) {
        int position = screen.getListItems().indexOf(row(screen, id));
        // performItemClick with a null view calls the list's item-click listener, with the row's
        // position also passed as its id.
        screen.mListView.performItemClick(null, position, position);
        idle();
    }

    /**
     * Types text into the InputDialog showing and confirms it with a right swipe.
     */
    protected static void type(String text) {
        // Takes the dialog Robolectric saw shown most recently, so the input dialog must be the
        // last one opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(text);
        // A 200 px swipe right from (200, 300) with no vertical movement: the right swipe that
        // confirms.
        touch(dialog.findViewById(R.id.input_layout), 200, 300, 200, 0);
    }

    /**
     * A finger held still on the view, then lifted: a long press on any of the app's views (the
     * longest time one asks for is OcrRecordActivity's 1300 ms).
     */
    protected static void longPress(View view) {
        // Both events share down as their downTime, so the view sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves the clock 1400 ms, past the 1300 ms the longest long press needs, before the
        // finger lifts.
        later(1400);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 50, 0));
        idle();
    }

    /**
     * Answers the question shown last: a right swipe says yes, a left one no.
     */
    protected static void answer(boolean yes) {
        // Swipes 200 px right or left from (200, 300) on the latest dialog's confirm layout; dy of
        // 0 keeps the swipe purely horizontal.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_layout), 200, 300, yes ? 200 : -200, 0);
    }
    /**
     * Signs in at the backend as the Mine page does, and keeps the user as it does.
     */
    protected static User signIn(String loginname, String password) {
        // Login comes first because its account id and last token are what the balance call needs.
        // The password goes out as OcrSettings.md5 of it, not as typed.
        DMAccount account = JSON.parseObject(HttpRequest.post("https://cloud.example:8080/cloud/api/auth/login.do")
                .form(Map.of("loginname", loginname, "password", OcrSettings.md5(password))).body(),
                new TypeReference<UserDataResponse<DMAccount>>() {}).getUser();
        User user = JSON.parseObject(HttpRequest.post("https://life.example:8080/live/ocr/getMyBalance.do")
                .form(Map.of("cloudId", account.getId(), "cloudToken", account.getLastToken())).body(),
                new TypeReference<DataResponse<User>>() {}).getObject();
        // Copies the login's token onto the user from the balance call, so the user kept by
        // updateUser carries both.
        user.setCloudToken(account.getLastToken());
        OcrSettings.updateUser(user);
        return user;
    }

    /**
     * The trial check reads this device setting: 1 (or unset) is the evaluation version.
     */
    protected void setEvaluation(boolean evaluation) {
        // Writes through the app's content resolver; true writes 1 and false writes 0.
        Settings.System.putInt(app.getContentResolver(), "com.elvator.setting.EvaluationVersion", evaluation ? 1 : 0);
    }

    /**
     * The system's answer to the permission request in flight from activity.
     */
    protected void answerPermissions(Activity activity, boolean grant) {
        // The same extra key names the permissions both in the request intent and in the result,
        // so one constant serves both.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // The request shows up as a started-for-result intent, which is kept so the result can be
        // delivered against it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Requesting permissions also records a plain started activity. Taking it here stops a
        // later started() call from reading it as a screen the app opened.
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        String[] permissions = request.intent.getStringArrayExtra(names);
        int[] results = new int[permissions.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            // Granting in the shadow as well makes later permission checks agree with the answer;
            // a denial leaves the grants as they were.
            shadowOf(app).grantPermissions(permissions);
        }
        // Hands RESULT_OK, the permission names and the per-permission results back to the
        // activity as the answer to request.intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(names, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /**
     * Presses and releases a key on the activity's window.
     */
    protected static void pressKey(Activity activity, int keyCode) {
        pressKey(activity.getWindow(), keyCode);
    }

    /**
     * Presses and releases a key on the window (an activity's or a dialog's).
     */
    protected static void pressKey(Window window, int keyCode) {
        View decor = window.getDecorView();
        // Sent to the decor view, so the window's callback (an activity or a dialog) handles the
        // key as it would a real one. Both down and up are sent, since a handler may act on
        // either.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * One finger from (x, y) by (dx, dy) on the view; (0, 0) is a tap.
     */
    protected static void touch(View view, float x, float y, float dx, float dy) {
        // One gesture of three events sharing down. The move reaches the halfway point at +50 ms
        // and the up lands at the end point at +100 ms; for example touch(v, 200, 300, 200, 0)
        // gives x 200, 300, 400.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /**
     * Two fingers swiped by (dx, dy) on the view; (0, 0) is a two-finger tap.
     */
    public static void twoFingers(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1; the first keeps the default id of 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The first finger goes down alone at (100, 300); the second joins at (200, 300) in the
        // loop.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int step = 0; step < 2; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 100 + dx * step;
            at[1].x = 200 + dx * step;
            at[0].y = at[1].y = 300 + dy * step;
            // The pointer index sits above bit 8, so | (1 << 8) marks pointer index 1, the second
            // finger, going down at step 0 and up at step 1.
            int action = (step == 0 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (1 << 8);
            // Both pointers are reported; at step 1 both are shifted by (dx, dy), so the view sees
            // the swipe before the second finger lifts.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The first finger lifts last, at its end point (100 + dx, 300 + dy).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
        idle();
    }

    /**
     * The device makes the view's surface, as it does once the view is shown.
     */
    protected static void surfaceCreated(SurfaceView view) {
        // Robolectric's holder does not call surfaceCreated by itself, so this helper calls each
        // registered callback in the device's place.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    /**
     * Runs action, which is to end the process, and returns the status it exits with; the JVM
     * running the tests stays.
     */
    protected static int exitStatusOf(Runnable action) {
        // Kept so that finally can put it back, whatever action does.
        SecurityManager previous = System.getSecurityManager();
        // Stays Integer.MIN_VALUE when action returns without calling exit.
        int[] status = {Integer.MIN_VALUE};
        // The replacement allows every permission check, so only exits are affected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Records the code and throws, so the exit never happens and control unwinds out
                // of action.
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // Any exception other than a SecurityException propagates, after finally has restored
            // the previous manager.
            action.run();
        } catch (SecurityException e) {
            // The exit, stopped here.
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
