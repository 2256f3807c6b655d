/*
 * Retry-button listener that schedules the same Observable again with its original callbacks and
 * progress flag, keeping retry on so a further failure reopens the retry dialog.
 */
package kr.pelvara.common.http

import android.content.Context
import android.content.DialogInterface
import io.reactivex.Observable

internal class ObservableRetryListener<T> (
    private val context: Context,
    private val observable: Observable<T>,
    private val onNext: ((T) -> Unit)?,
    private val onError: (() -> Unit)?,
    private val showProgress: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RetrofitManager.scheduleObservable(context, observable, onNext, onError, showProgress, retry = true)
    }
}
