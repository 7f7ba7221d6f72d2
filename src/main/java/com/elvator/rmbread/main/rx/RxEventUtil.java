/*
 * Bundles RxBus use for one owner. addObservable registers one bus subject per event class,
 * registerEvents routes each of those streams to a single callback through RxBus.onEvent, and
 * unRegisterEvents removes the subjects and cancels the interval timers held in a
 * CompositeSubscription. The Builder runs these in call order, so addObservable calls must come
 * before register for those classes to be hooked up.
 */
package com.elvator.rmbread.main.rx;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RxEventUtil {

    public static class Builder {
        private final RxEventUtil rxEventUtil;

        public Builder(Action1<Object> rxBusEventCallback) {
            this.rxEventUtil = new RxEventUtil(rxBusEventCallback);
        }

        public Builder addObservable(Class obClass) {
            rxEventUtil.addObservable(obClass);
            return this;
        }

        public RxEventUtil build() {
            return rxEventUtil;
        }

        /**
         * Hooks up only the classes added so far; calling register again attaches a second
         * callback to each stream, so every event is delivered twice.
         */
        public Builder register() {
            rxEventUtil.registerEvents();
            return this;
        }
    }

    private CompositeSubscription mCompositeSubscription;

    /**
     * One stream per event class; the keys are the classes that RxBus.post(content) looks up
     * through content.getClass().
     */
    private HashMap<Class, Observable<Object>> observables;

    private Action1<Object> rxBusEventCallback;

    public RxEventUtil(Action1<Object> rxBusEventCallback) {
        this.rxBusEventCallback = rxBusEventCallback;
    }

    private void unSubscribe() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.unsubscribe();
        }
    }

    public void addObservable(Class obClass) {
        if (observables == null)
            observables = new HashMap<>();
        // An already added class is skipped, so duplicates don't create a second bus subject.
        if (observables.get(obClass) == null) {
            Observable<Object> observable = RxBus.getInstance().register(obClass);
            observables.put(obClass, observable);
        }
    }

    public void addSubscribe(Subscription subscription) {
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeSubscription();
        }
        mCompositeSubscription.add(subscription);
    }

    /**
     * 全局循环发射号
     */
    public void interval(int initialDelay, int period, int count, Action1<Long> callback) {
        // After initialDelay ms, emits 0, 1, 2… every period ms, stops after count ticks and drops
        // ticks the consumer can't keep up with; e.g. (0, 1000, 3, cb) calls cb with 0, 1 and 2
        // over about two seconds on the main thread.
        addSubscribe(Observable.interval(initialDelay, period, TimeUnit.MILLISECONDS).onBackpressureDrop().take(count)
                .compose(RxScheduler.<Long>rxSchedulerHelper()).subscribe(callback));
    }

    /**
     * 全局 循环发射号
     */
    public void interval(int initialDelay, int period, Action1<Long> callback) {
        // With no count it runs until unRegisterEvents cancels the composite.
        addSubscribe(Observable.interval(initialDelay, period, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .compose(RxScheduler.<Long>rxSchedulerHelper()).subscribe(callback));
    }

    /**
     * Events reach rxBusEventCallback in main-thread batches through RxBus.onEvent; nothing is
     * attached if no class was added.
     */
    public void registerEvents() {
        if (observables != null && !observables.isEmpty()) {
            for (Map.Entry<Class, Observable<Object>> entry : observables.entrySet()) {
                RxBus.getInstance().onEvent(entry.getValue(), object -> {
                    rxBusEvent(object);
                });
            }
        }
    }

    public void rxBusEvent(Object object) {
        if (rxBusEventCallback != null)
            rxBusEventCallback.call(object);
    }

    /**
     * Once the composite is unsubscribed, any later addSubscribe call unsubscribes the new
     * subscription at once, which is RxJava 1's CompositeSubscription behavior.
     */
    public void unRegisterEvents() {
        if (observables != null && observables.size() > 0) {
            for (Map.Entry<Class, Observable<Object>> entry : observables.entrySet()) {
                RxBus.getInstance().unregister(entry.getKey(), entry.getValue());
            }
        }
        unSubscribe();
    }

}
