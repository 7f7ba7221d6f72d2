/*
 * Gives a compose transformer that subscribes upstream on the io scheduler and delivers on the
 * Android main thread; the zero delay adds no wait.
 */
package com.elvator.rmbread.main.rx;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RxScheduler {
    public static <T> Observable.Transformer<T, T> rxSchedulerHelper() {    //compose简化线程
        return tObservable -> tObservable.delay(0L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())//执行线程
                .observeOn(AndroidSchedulers.mainThread());//指定线程
    }
}
