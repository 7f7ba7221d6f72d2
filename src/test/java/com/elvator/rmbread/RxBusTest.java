/*
 * Checks the app's event bus in two ways. RxEventUtil passes only events of the classes added to
 * its builder, on the main thread, to a callback until it is unregistered. A tag registered on
 * RxBus receives a delayed post only after its delay.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.RxEventUtil;
import com.elvator.rmbread.main.rx.events.MoreEvent;
import com.elvator.rmbread.main.rx.events.PhotoStateEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.callback.Callback;

public class RxBusTest extends AppTest {
    /**
     * Runs the main thread until n events have come, for at most two seconds: the bus gathers
     * events for 100 ms on its own thread before it hands them to the main thread.
     */
    private static void awaitEvents(List<Object> events, int n) throws InterruptedException {
        // At most 40 rounds of 50 ms, about two seconds; it returns as soon as n events have come
        // and leaves any shortfall for the caller's assertion to catch.
        for (int i = 0; i < 40 && events.size() < n; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void eventsOfTheAddedClassesReachTheCallbackOnTheMainThreadUntilUnregistered() throws InterruptedException {
        List<Object> events = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Callback<Object> screen = event -> {
            events.add(event);
            threads.add(Thread.currentThread());
        };
        RxEventUtil util = new RxEventUtil.Builder(screen).addObservable(MoreEvent.class).register().build();
        MoreEvent event = new MoreEvent(R.string.app_name, true);
        RxBus.getInstance().post(event);
        // PhotoStateEvent was never added to the builder, so it never reaches screen.
        RxBus.getInstance().post(new PhotoStateEvent(2));
        awaitEvents(events, 1);
        assertEquals(List.of(event), events);
        assertTrue(threads.get(0) == app.getMainLooper().getThread());

        util.unRegisterEvents();
        RxBus.getInstance().post(new MoreEvent(R.string.app_name, false));
        // The count never reaches two, so this waits the full two seconds, long enough for a
        // delivery that unregistering had failed to stop.
        awaitEvents(events, 2);
        assertEquals(1, events.size());
    }

    @Test
    public void aDelayedPostComesAfterItsDelay() throws InterruptedException {
        // A list that takes writes from several threads, since this subscriber may be called off
        // the test thread.
        List<Object> events = new CopyOnWriteArrayList<>();
        RxBus.getInstance().<Object>register("later").subscribe(events::add);
        RxBus.getInstance().postDelayed("later", "好", 300);
        // Checked before the 300 ms delay has passed.
        assertTrue(events.isEmpty());
        awaitEvents(events, 1);
        assertEquals(List.of("好"), events);
        // RxBus is one instance shared by every test, so the tag is removed here.
        RxBus.getInstance().unregister("later");
    }
}
