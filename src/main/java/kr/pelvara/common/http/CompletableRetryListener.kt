/*
 * Retry-button listener that schedules the same Completable again with its original callbacks and
 * progress flag, keeping retry on so a further failure reopens the retry dialog.
 */
package kr.pelvara.common.http

import android.content.Context
import android.content.DialogInterface
import io.reactivex.Completable

internal class CompletableRetryListener(
    private val context: Context,
    private val completable: Completable,
    private val onSuccess: (() -> Unit)?,
    private val onError: (() -> Unit)?,
    private val showProgress: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RetrofitManager.scheduleCompletable(context, completable, onSuccess, onError, showProgress, retry = true)
    }
}
