package com.elvator.rmbread.main.rx;

import com.elvator.support.Fusion;

import g.c_2;
import g.i.b.a_2;
import g.p.b_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide event bus. Each key, usually an event class, maps to a list of registered subjects.
 */
public class RxBus {


    //采用单例模式
    private static final RxBus instance = new RxBus();

    private ConcurrentHashMap<Object, List<b_2>> subjectMapper = new ConcurrentHashMap<Object, List<b_2>>();

    private RxBus() {
    }

    public static synchronized RxBus getInstance() {
        return instance;
    }

    /**
     * Null counts as empty, so keys that were never registered are skipped.
     */
    public static boolean isEmpty(Collection<b_2> subscribers) {
        return (subscribers == null || subscribers.isEmpty());
    }

    /**
     * An exception in one callback is printed and the remaining elements still run. Returns the
     * singleton for chaining.
     */
    public <T> RxBus onEvent(c_2<T> mObservable, g.k.b_2<T> callback) {
        mObservable
                .a(100L, TimeUnit.MILLISECONDS)
                .a(1000L)
                .a(a_2.b())
                .a(list -> {
                    // 逐个回调，单个事件出错不影响其余事件
                    if (!Fusion.isEmpty(list)) {
                        for (T t : list) {
                            try {
                                callback.a(t);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, throwable -> throwable.printStackTrace());
        return getInstance();
    }

    /**
     * 按事件类型发送
     */
    public void post(Object content) {
        // The lookup uses the exact runtime class, so a subclass instance never reaches listeners
        // registered for its parent class.
        List<b_2> subjectList = subjectMapper.get(content.getClass());
        if (!isEmpty(subjectList)) {
            for (b_2 subject : subjectList) {
                subject.a(content);
            }
        }
    }

    /**
     * 按指定的键发送
     */
    public void post(Object key, Object content) {
        List<b_2> subjectList = subjectMapper.get(key);
        if (!isEmpty(subjectList)) {
            for (b_2 subject : subjectList) {
                subject.a(content);
            }
        }
    }

    public void postDelayed(Object key, Object content, long delayTime) {
        List<b_2> subjectList = subjectMapper.get(key);
        if (!isEmpty(subjectList)) {
            for (b_2 subject : subjectList) {
                subject.b(delayTime, TimeUnit.MILLISECONDS);
                subject.a(content);
            }
        }
    }

    /**
     * 注册
     */
    public <T> c_2<T> register(Object key) {
        // Each call adds a fresh subject, so registering the same key twice delivers each post
        // twice.
        List<b_2> subjectList = subjectMapper.get(key);
        if (subjectList == null) {
            subjectList = new ArrayList<>();
            subjectMapper.put(key, subjectList);
        }
        g.p.a_2<T> subject = g.p.a_2.b();
        subjectList.add(subject);
        return subject;
    }

    /**
     * 取消注册
     */
    public void unregister(Object key) {
        List<b_2> observables = subjectMapper.get(key);
        if (observables != null) {
            subjectMapper.remove(key);
        }
    }

    /**
     * 取消注册
     */
    public void unregister(Object key, c_2<?> observable) {
        List<b_2> subjectList = subjectMapper.get(key);
        if (subjectList != null) {
            subjectList.remove(observable);
            // The key is dropped once its last subject is removed.
            if (isEmpty(subjectList)) subjectMapper.remove(key);
        }
    }

}
