package com.elvator.rmbread.main.rx;

import g.c_2;
import g.i.b.a_2;

import java.util.concurrent.TimeUnit;

public class RxScheduler {
    /**
     * Reusable compose step shared by both interval methods in RxEventUtil.
     */
    public static <T> c_2.c_3<T, T> rxSchedulerHelper() {    //compose简化线程
        return tObservable -> tObservable.b(0L, TimeUnit.SECONDS).b(g.o.a_2.d())//执行线程
                .a(a_2.b());//指定线程
    }
}
