/*
 * Runs a Completable through RetrofitManager.scheduleCompletable with onComplete and onError
 * callbacks. The three public entry points differ only in the last three boolean flags they pass.
 * Each $default twin nulls the callbacks the caller left out before delegating. plus chains two
 * Completables in order.
 */
package kr.pelvara.common.extensions;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.http.RetrofitManager;

public final class ProcessExtensionsKt {
    // Kotlin default arguments: a set bit in mask drops the matching callback.
    public static Disposable processNoAlert$default(Completable completable, Context context, Function0 onComplete, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onComplete = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return ProcessExtensionsKt.processNoAlert(completable, context, onComplete, onError);
    }

    /**
     * Differs from processNoAlert only in the sixth flag, which is true here.
     */
    public static final Disposable process(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, onComplete, onError, false, true, false);
    }

    public static final Completable plus(Completable completable, Completable other) {
        // andThen subscribes to other only after this one completes, and an error here skips
        // other; for example, a.plus(b).plus(c) runs a, then b, then c.
        return completable.andThen(other);
    }

    /**
     * Uses the same mask bits as processNoAlert$default; marker is never read.
     */
    public static Disposable processWithProgress$default(Completable completable, Context context, Function0 onComplete, Function0 onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onComplete = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return ProcessExtensionsKt.processWithProgress(completable, context, onComplete, onError);
    }

    /**
     * All three flags are false, and callbacks, null or not, are passed on unchanged.
     */
    public static final Disposable processNoAlert(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, onComplete, onError, false, false, false);
    }

    /**
     * The only variant that sets the fifth and seventh flags.
     */
    public static final Disposable processWithProgress(Completable completable, Context context, Function0<Unit> onComplete, Function0<Unit> onError) {
        // The sixth flag takes scheduleCompletable's own default, true.
        return RetrofitManager.INSTANCE.scheduleCompletable(context, completable, onComplete, onError, true, true, true);
    }
}
