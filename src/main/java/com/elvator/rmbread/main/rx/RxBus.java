/*
 * Process-wide event bus. register adds a fresh PublishSubject to the list kept under a key and
 * returns it, post pushes a value into every subject under a key (the value's class or a given
 * key), and onEvent attaches a batching main-thread callback to a returned stream. Posts to a key
 * with no subjects are dropped, so registration must come first. Unregistering removes one subject
 * or a key's whole list.
 */
package com.elvator.rmbread.main.rx;

import com.elvator.support.Fusion;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RxBus {


    //采用单例模式
    private static final RxBus instance = new RxBus();

    /**
     * Each key maps to its subjects; removing the last subject through unregister(key, observable)
     * also drops the key.
     */
    private ConcurrentHashMap<Object, List<Subject>> subjectMapper = new ConcurrentHashMap<Object, List<Subject>>();

    private RxBus() {
    }

    public static synchronized RxBus getInstance() {
        return instance;
    }

    public static boolean isEmpty(Collection<Subject> subscribers) {
        return (subscribers == null || subscribers.isEmpty());
    }

    /**
     * Because buffer emits every 100 ms even when nothing was posted, empty batches are skipped.
     * Up to 1000 batches wait if the main thread lags. Each event then gets its own callback, and
     * an exception from one is printed without stopping the rest of the batch.
     */
    public <T> RxBus onEvent(Observable<T> mObservable, Action1<T> callback) {
        mObservable
                .buffer(100L, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer(1000L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // 逐个回调，单个事件出错不影响其余事件
                    if (!Fusion.isEmpty(list)) {
                        for (T t : list) {
                            try {
                                callback.call(t);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, throwable -> throwable.printStackTrace());
        // Returns the singleton so calls can be chained.
        return getInstance();
    }

    /**
     * 按事件类型发送
     */
    public void post(Object content) {
        // Keyed by the exact runtime class, so a subclass instance does not reach subscribers
        // registered under its parent class; a null content throws a NullPointerException here.
        List<Subject> subjectList = subjectMapper.get(content.getClass());
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                subject.onNext(content);
            }
        }
    }

    /**
     * 按指定的键发送
     */
    public void post(Object key, Object content) {
        // The caller picks the key, so the content's type need not match it.
        List<Subject> subjectList = subjectMapper.get(key);
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                subject.onNext(content);
            }
        }
    }

    /**
     * The subject list is read now, so subjects registered during the delay get nothing. Each
     * subject already present gets its own timer of delayTime ms and still receives the value even
     * if it is unregistered before the timer fires.
     */
    public void postDelayed(Object key, Object content, long delayTime) {
        List<Subject> subjectList = subjectMapper.get(key);
        if (!isEmpty(subjectList)) {
            for (Subject subject : subjectList) {
                // delay would only make a new stream; the subject itself is fed when the timer
                // fires, on the timer's thread.
                Observable.timer(delayTime, TimeUnit.MILLISECONDS).subscribe(tick -> subject.onNext(content));
            }
        }
    }

    /**
     * 注册
     */
    public <T> Observable<T> register(Object key) {
        List<Subject> subjectList = subjectMapper.get(key);
        if (subjectList == null) {
            // Copy-on-write, so a post on another thread may walk the list while it grows; of two
            // first registrations at once, both land in the one list kept.
            subjectList = new CopyOnWriteArrayList<>();
            List<Subject> kept = subjectMapper.putIfAbsent(key, subjectList);
            if (kept != null) {
                subjectList = kept;
            }
        }
        // A new subject on every call, so registering one key twice gives two streams that each
        // receive every post.
        PublishSubject<T> subject = PublishSubject.create();
        subjectList.add(subject);
        return subject;
    }

    /**
     * 取消注册
     */
    public void unregister(Object key) {
        List<Subject> observables = subjectMapper.get(key);
        if (observables != null) {
            // Drops every subject under the key without completing them, so their subscribers
            // simply stop receiving.
            subjectMapper.remove(key);
        }
    }

    /**
     * 取消注册
     */
    public void unregister(Object key, Observable<?> observable) {
        List<Subject> subjectList = subjectMapper.get(key);
        if (subjectList != null) {
            // Removal works only with the very Observable that register returned, since the list
            // holds those subjects.
            subjectList.remove(observable);
            if (isEmpty(subjectList)) subjectMapper.remove(key);
        }
    }

}
