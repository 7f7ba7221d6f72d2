package com.elvator.rmbread.main.rx;

import g.c_2;
import g.h;
import g.q.b_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Per-owner helper. It collects event classes to listen for on RxBus, forwards every event to one
 * callback, and holds interval subscriptions so they can be released together.
 */
public class RxEventUtil {

    public static class Builder {
        private final RxEventUtil rxEventUtil;

        public Builder(g.k.b_2<Object> rxBusEventCallback) {
            this.rxEventUtil = new RxEventUtil(rxBusEventCallback);
        }

        /**
         * Add all classes before register(), because registerEvents only subscribes classes that
         * were already added.
         */
        public Builder addObservable(Class obClass) {
            rxEventUtil.addObservable(obClass);
            return this;
        }

        public RxEventUtil build() {
            return rxEventUtil;
        }

        public Builder register() {
            rxEventUtil.registerEvents();
            return this;
        }
    }

    private b_2 mCompositeSubscription;

    private HashMap<Class, c_2<Object>> observables;

    private g.k.b_2<Object> rxBusEventCallback;

    public RxEventUtil(g.k.b_2<Object> rxBusEventCallback) {
        this.rxBusEventCallback = rxBusEventCallback;
    }

    private void unSubscribe() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.b();
        }
    }

    public void addObservable(Class obClass) {
        if (observables == null)
            observables = new HashMap<>();
        // Each class is registered with RxBus at most once per instance, so duplicate adds are
        // ignored.
        if (observables.get(obClass) == null) {
            c_2<Object> observable = RxBus.getInstance().register(obClass);
            observables.put(obClass, observable);
        }
    }

    /**
     * The holder is created on first use, and unRegisterEvents releases everything added here.
     */
    public void addSubscribe(h s) {
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new b_2();
        }
        mCompositeSubscription.a(s);
    }

    /**
     * 全局循环发射号
     */
    public void interval(int delayDue, int perioid, int numeAccur, g.k.b_2<Long> callback) {
        addSubscribe(c_2.a(delayDue, perioid, TimeUnit.MILLISECONDS).a().a(numeAccur)
                .a(RxScheduler.<Long>rxSchedulerHelper()).a(callback));
    }

    /**
     * 全局 循环发射号
     */
    public void interval(int delayDue, int perioid, g.k.b_2<Long> callback) {
        addSubscribe(c_2.a(delayDue, perioid, TimeUnit.MILLISECONDS).a().a(RxScheduler.<Long>rxSchedulerHelper())
                .a(callback));
    }

    public void registerEvents() {
        if (observables != null && !observables.isEmpty()) {
            for (Map.Entry<Class, c_2<Object>> entry : observables.entrySet()) {
                // All classes share one callback, so the callback must tell events apart by their
                // type.
                RxBus.getInstance().onEvent(entry.getValue(), object -> {
                    rxBusEvent(object);
                });
            }
        }
    }

    public void rxBusEvent(Object object) {
        // With a null callback, events are dropped silently.
        if (rxBusEventCallback != null)
            rxBusEventCallback.a(object);
    }

    public void unRegisterEvents() {
        if (observables != null && observables.size() > 0) {
            for (Map.Entry<Class, c_2<Object>> entry : observables.entrySet()) {
                RxBus.getInstance().unregister(entry.getKey(), entry.getValue());
            }
        }
        unSubscribe();
    }

}
