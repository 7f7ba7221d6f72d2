/*
 * Runs the speech synthesizer on the main looper, with the test as its listener, and checks the
 * order of the callbacks it gets. The listener methods add a short entry to the heard list or add
 * up the audio and progress, so each test compares one list of strings with what should happen.
 * Looper time only moves through run, which runs tasks as they come due and then moves the clock
 * to the end of the window. The tests that replace the tone service through the service manager
 * check how events, refusals and queued requests reach a listener. setUp makes a synthesizer with
 * a working init, and tearDown destroys it after each test.
 */
package com.vivo.speechsdk.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vivo.speechsdk.api.SpeechError;
import com.vivo.speechsdk.common.module.ModuleManager;
import com.vivo.speechsdk.context.SpeechContext;
import com.vivo.speechsdk.module.api.tts.AudioInfo;
import com.vivo.speechsdk.module.api.tts.TTSServiceListener;
import com.vivo.speechsdk.module.tts.ToneTtsService;
import com.vivo.speechsdk.tts.api.ISynthesizeProListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TtsSynthesizerTest implements ISynthesizeProListener {
    /**
     * Begin, pause, resume, completion, end, error and one event, in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();
    private int audioBytes;
    private int lastPlayPercent;
    /**
     * Bundle of the last event 5003, read for its pre-synthesized flag.
     */
    private Bundle sessionEvent;
    private TtsSynthesizer synthesizer;

    @Before
    public void setUp() {
        // The module manager needs the application context before any synthesizer is built.
        ModuleManager.getInstance().setSpeechContext(new SpeechContext(RuntimeEnvironment.getApplication(), new Bundle()));
        synthesizer = new TtsSynthesizer.Builder().setLooper(Looper.getMainLooper()).setEngine(() -> false).build();
        // Init returns 0 on success, and each test depends on it.
        assertEquals(0, synthesizer.init(params("key_appid", "app", "key_speaker", "xiaoyu")));
    }

    @After
    public void tearDown() {
        synthesizer.destroy();
    }

    @Test
    public void speaksTextThenPlaysThePreSynthesizedNextText() {
        assertEquals(0, synthesizer.speak(params("key_text", "你好", "key_next_text", "再见", "key_request_id", "7"), this));
        run(2000);
        assertEquals(List.of("begin 7", "completed 7", "end 7"), heard);
        // Two characters of 200 ms of 16 kHz 16-bit audio, played to the end.
        assertEquals(2 * 6400, audioBytes);
        assertEquals(100, lastPlayPercent);

        // The second text is the next text of the first request, so the session event of request 8
        // marks it as pre-synthesized.
        synthesizer.speak(params("key_text", "再见", "key_request_id", "8"), this);
        run(2000);
        assertEquals(List.of("begin 7", "completed 7", "end 7", "begin 8", "completed 8", "end 8"), heard);
        assertTrue(sessionEvent.getBoolean("key_pre_synthesized"));
    }

    @Test
    public void pausesResumesAndStopsThenSpeaksAgain() {
        synthesizer.speak(params("key_text", "一二三四五六", "key_request_id", "5"), this);
        // Pauses 300 ms into a six-character text, before it can finish.
        run(300);
        synthesizer.pause();
        run(3000);
        synthesizer.resume();
        run(300);
        synthesizer.stop();
        // A stopped request ends without a completion, and the next one starts normally.
        run(3000);
        synthesizer.speak(params("key_text", "七八", "key_request_id", "9"), this);
        run(2000);
        assertEquals(List.of("begin 5", "paused 5", "resumed 5", "end 5", "begin 9", "completed 9", "end 9"), heard);
    }

    @Test
    public void connectServiceOpensTheConnectionOfItsOwnEngineType() {
        synthesizer.connectService(1);
        synthesizer.speak(params("key_text", "好"), this);
        run(1000);
        // The connection type passed to connectService shows up in the synthesizer's log of its
        // session.
        assertTrue(ShadowLog.getLogsForTag("Synthesizer").stream().anyMatch(log -> log.msg.contains("key_net_reuse=1")));
    }

    @Test
    public void refusesRequestsThatCannotSucceed() {
        // Empty text is refused before any audio is made.
        assertEquals(ParamValidator.ERROR_PARAMS, synthesizer.speak(params("key_text", ""), this));
        TtsSynthesizer cloud = new TtsSynthesizer.Builder().setLooper(Looper.getMainLooper()).build();
        // A synthesizer built without setEngine refuses an empty init and, with engine mode 4,
        // returns 11000.
        assertEquals(ParamValidator.ERROR_PARAMS, cloud.init(params()));
        assertEquals(11000, cloud.init(params("key_engine_mode", "4")));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, speak returns the no-network error at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ParamValidator.ERROR_NO_NETWORK, synthesizer.speak(params("key_text", "好"), this));
        run(1000);
        // No request reached the listener in any of the refused cases.
        assertEquals(List.of(), heard);
    }

    @Test
    public void passesOnAnEngineEventThatCameWithoutABundle() {
        TtsServiceManager.getInstance().setService(0, new ToneTtsService(Looper.getMainLooper(), true) {
            @Override
            public int start(Bundle params, TTSServiceListener listener) {
                // Posts event 10015 with no bundle ahead of the service's own work; the listener
                // is expected to get it as event 5009 before the speech begins.
                new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(10015, null));
                return super.start(params, listener);
            }
        });
        synthesizer.speak(params("key_text", "好", "key_request_id", "3"), this);
        run(1000);
        assertEquals(List.of("event 5009 3", "begin 3", "completed 3", "end 3"), heard);
    }

    @Test
    public void aQueuedRequestThatTheServiceRefusesIsToldSo() {
        // This service takes no empty text.
        TtsServiceManager manager = TtsServiceManager.getInstance();
        manager.setService(0, new ToneTtsService(Looper.getMainLooper(), false) {
            @Override
            public int start(Bundle params, TTSServiceListener listener) {
                // Empty text is refused with 40112; anything else goes to the tone service.
                return params.getString("key_text").isEmpty() ? 40112 : super.start(params, listener);
            }
        });
        List<String> told = new ArrayList<>();
        manager.start(params("key_text", "好"), new Recorder(told, "first"));
        // The service is still busy with the first request, so this one is queued and start
        // returns 0.
        assertEquals(0, manager.start(params("key_text", ""), new Recorder(told, "queued")));
        run(1000);
        // The first request's events come in order, and the queued one is told of the refusal once
        // it is dequeued.
        assertEquals(List.of("first 10011", "first 10008", "first 10007", "queued error 40112"), told);
    }

    @Test
    public void destroysAnEngineWhoseInitFailed() {
        TtsSynthesizer cloud = new TtsSynthesizer.Builder().setLooper(Looper.getMainLooper()).build();
        assertEquals(ParamValidator.ERROR_PARAMS, cloud.init(params()));
        // Destroying after a failed init must not throw; the test has no other assertion.
        cloud.destroy();
    }

    /** Notes a service's events and errors, under a name. */
    private static class Recorder implements TTSServiceListener {
        private final List<String> told;
        private final String name;

        Recorder(List<String> told, String name) {
            this.told = told;
            this.name = name;
        }

        @Override
        public void onAudioInfo(AudioInfo audioInfo) {
        }

        @Override
        public void onEvent(int event, Bundle bundle) {
            told.add(name + " " + event);
        }

        @Override
        public void onError(int code, String message) {
            told.add(name + " error " + code);
        }
    }

    /**
     * Takes key and value pairs; only key_engine_mode is stored as an int, and all other values
     * stay strings.
     */
    private static Bundle params(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i].equals("key_engine_mode")) {
                bundle.putInt(keysAndValues[i], Integer.parseInt(keysAndValues[i + 1]));
            } else {
                bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return bundle;
    }

    /** Runs the main looper's messages due within millis; one that never idles fails the test. */
    private static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The window is measured from the shadow clock, which runs only when this test moves it.
        long end = SystemClock.uptimeMillis() + millis;
        for (int tasks = 0; ; tasks++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            // A next time of zero means nothing is queued; a task past the window is left for a
            // later run.
            if (next == 0 || next > end) {
                break;
            }
            // A looper that keeps posting tasks within the window fails after 20 000 tasks instead
            // of looping forever.
            assertTrue("the looper never idles", tasks < 20000);
            looper.runOneTask();
        }
        // Moves the clock to the end of the window, so the next run starts there even if the last
        // task ran earlier.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    @Override
    public void onSpeakBegin(int requestId) {
        heard.add("begin " + requestId);
    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, byte[] audio, int requestId) {
        // Adds up the bytes of every buffer chunk for the length check.
        audioBytes += audio.length;
    }

    @Override
    public void onPlayProgress(int percent, int beginPos, int endPos, int requestId) {
        // Keeps only the latest percent, which should be 100 once play ends.
        lastPlayPercent = percent;
    }

    @Override
    public void onSpeakPaused(int requestId) {
        heard.add("paused " + requestId);
    }

    @Override
    public void onSpeakResumed(int requestId) {
        heard.add("resumed " + requestId);
    }

    @Override
    public void onPlayCompleted(int requestId) {
        heard.add("completed " + requestId);
    }

    @Override
    public void onEvent(int event, Bundle bundle, int requestId) {
        // Keeps the bundle of event 5003 and records event 5009 with its request id, so the lists
        // can check that it came first.
        if (event == 5003) {
            sessionEvent = bundle;
        } else if (event == 5009) {
            heard.add("event 5009 " + requestId);
        }
    }

    @Override
    public void onError(SpeechError error, int requestId) {
        // Records errors so the refusal test can show that none arrived.
        heard.add("error " + error);
    }

    @Override
    public void onEnd(int requestId) {
        heard.add("end " + requestId);
    }
}
