package kr.pelvara.common.extensions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class RxLifecycleKt {
    public static final <T> Single<T> bindToLifeCycle(Single<T> observable, com.trello.rxlifecycle3.components.support.RxAppCompatActivity activity) {
        Single<T> bound = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.<T>bindToLifecycle());
        return bound;
    }
}
