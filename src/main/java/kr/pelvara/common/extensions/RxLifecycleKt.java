/*
 * Single counterpart of the Observable lifecycle binding: work subscribes on the io scheduler, the
 * result arrives on the main thread, and the activity's lifecycle transformer is applied last.
 */
package kr.pelvara.common.extensions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class RxLifecycleKt {
    public static final <T> Single<T> bindToLifeCycle(Single<T> single, com.trello.rxlifecycle3.components.support.RxAppCompatActivity activity) {
        return single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.<T>bindToLifecycle());
    }
}
