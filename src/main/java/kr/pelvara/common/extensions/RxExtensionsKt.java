/*
 * Hands an Observable to RetrofitManager.scheduleObservable together with an onSuccess callback
 * typed to the emitted value and an onError callback. process, processNoAlert and
 * processWithProgress differ only in the three trailing flags they pass. Their $default twins drop
 * the callbacks the caller omitted before delegating. bindToLifeCycle moves an Observable's work
 * to the io scheduler, delivers on the main thread and bounds it by an activity's lifecycle.
 */
package kr.pelvara.common.extensions;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.http.RetrofitManager;

public final class RxExtensionsKt {
    // Kotlin default arguments: a set bit in mask drops the matching callback.
    public static Disposable process$default(Observable observable, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.process(observable, context, onSuccess, onError);
    }

    /**
     * Differs from processNoAlert only in the sixth flag, which is true here.
     */
    public static final <T> Disposable process(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, onSuccess, onError, false, true, false);
    }

    /**
     * Uses the same mask bits as process$default; marker is never read.
     */
    public static Disposable processWithProgress$default(Observable observable, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.processWithProgress(observable, context, onSuccess, onError);
    }

    /**
     * All three flags are false, and callbacks, null or not, are passed on unchanged.
     */
    public static final <T> Disposable processNoAlert(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, onSuccess, onError, false, false, false);
    }

    /**
     * The lifecycle transformer is composed last, so it wraps the whole chain, scheduling
     * included.
     */
    public static final <T> Observable<T> bindToLifeCycle(Observable<T> observable, com.trello.rxlifecycle3.components.support.RxAppCompatActivity activity) {
        // Subscribes on the io scheduler, observes on the main thread, then applies the
        // activity's lifecycle transformer.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.<T>bindToLifecycle());
    }

    /**
     * Uses the same mask bits as process$default; marker is never read.
     */
    public static Disposable processNoAlert$default(Observable observable, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.processNoAlert(observable, context, onSuccess, onError);
    }

    /**
     * The only variant that sets the fifth and seventh flags.
     */
    public static final <T> Disposable processWithProgress(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        // The sixth flag takes scheduleObservable's own default, true.
        return RetrofitManager.INSTANCE.scheduleObservable(context, observable, onSuccess, onError, true, true, true);
    }
}
