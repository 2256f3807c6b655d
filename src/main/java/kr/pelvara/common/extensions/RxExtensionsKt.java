package kr.pelvara.common.extensions;

import android.content.Context;

import b.b.i_2;

import io.reactivex.android.schedulers.AndroidSchedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.http.RetrofitManager;

/**
 * Same wrappers as ProcessExtensionsKt but for a single-value source, passing the value to
 * onSuccess.
 */
public final class RxExtensionsKt {
    // Kotlin default arguments: a set bit in mask drops the matching callback.
    public static b.b.b.b_2 process$default(i_2 single, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.process(single, context, onSuccess, onError);
    }

    public static final <T> b.b.b.b_2 process(i_2<T> single, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        // Flags match the Completable process: only the sixth argument is true.
        return RetrofitManager.INSTANCE.scheduleObservable(context, single, onSuccess, onError, false, true, false);
    }

    public static b.b.b.b_2 processWithProgress$default(i_2 single, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.processWithProgress(single, context, onSuccess, onError);
    }

    public static final <T> b.b.b.b_2 processNoAlert(i_2<T> single, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.scheduleObservable(context, single, onSuccess, onError, false, false, false);
    }

    public static final <T> i_2<T> bindToLifeCycle(i_2<T> single, com.d.a.b.a.a_2 activity) {
        // Subscribes on the scheduler from b.b.i.a_2.a(), observes on the main thread, then
        // applies the activity's lifecycle transformer from n().
        i_2<T> bound = single.b(b.b.i.a_2.a()).a(AndroidSchedulers.mainThread()).a((b.b.k) activity.n());
        return bound;
    }

    public static b.b.b.b_2 processNoAlert$default(i_2 single, Context context, Function1 onSuccess, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RxExtensionsKt.processNoAlert(single, context, onSuccess, onError);
    }

    public static final <T> b.b.b.b_2 processWithProgress(i_2<T> single, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onError) {
        RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
        // Mask 32 defers the sixth flag to scheduleObservable's own default.
        return RetrofitManager.scheduleObservable$default(retrofitManager, context, single, onSuccess, onError, true, false, true, 32, null);
    }
}
