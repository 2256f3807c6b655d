package kr.pelvara.common.extensions;

import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RxLifecycleKt {
    public static final <T> b.b.n<T> bindToLifeCycle(b.b.n<T> observable, com.d.a.b.a.a_2 activity) {
        b.b.n<T> bound = observable.b(b.b.i.a_2.a()).a(AndroidSchedulers.mainThread()).a((b.b.q) activity.n());
        return bound;
    }
}
