/*
 * Runs one Observable request, from the main thread, with an optional transparent, non-cancelable
 * progress spinner. A lifecycle observer dismisses that spinner if the activity is destroyed
 * first. Items arrive on the main thread after work on the io scheduler and go to onNext.
 * Completion and failure both dismiss the spinner and detach the observer. A failure then goes to
 * the retry dialog, the HTTP error dialog or onError.
 */
package kr.pelvara.common.http

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kr.pelvara.common.R
import retrofit2.HttpException

@SuppressLint("CheckResult")
internal class ObservableRequestRunnable<T>(
    private val context: Context,
    private val showProgress: Boolean,
    private val observable: Observable<T>,
    private val onNext: ((T) -> Unit)?,
    private val retry: Boolean,
    private val onError: (() -> Unit)?,
    private val showError: Boolean
) : Runnable {
    override fun run() {
        val progressDialog = Dialog(context)

        // The spinner is skipped only for an activity that is finishing; any other context passes
        // the liveness check.
        if (showProgress && RetrofitManager.isActivityAlive(context)) {
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog.setContentView(ProgressBar(context))
            progressDialog.show()
            progressDialog.setCancelable(false)
            progressDialog.window!!.decorView.setBackgroundResource(R.color.transparent)
            progressDialog.window!!.setDimAmount(0f)
            progressDialog.window!!.setBackgroundDrawableResource(R.color.transparent)
        }

        val dismissObserver = DialogDismissObserver(progressDialog)
        if (context is RxAppCompatActivity) {
            // Dismisses the progress dialog if the activity is destroyed before the request ends,
            // so the dialog window is not leaked; once the request ends it is removed again.
            context.lifecycle.addObserver(dismissObserver)
        }
        // Shared by the error and completion callbacks; for a context that is not an
        // RxAppCompatActivity it does nothing.
        val removeObserver = { (context as? RxAppCompatActivity)?.lifecycle?.removeObserver(dismissObserver) }

        observable
            .subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                // Runs once per emitted item; the spinner stays up until the stream completes or
                // fails, so a stream that never ends keeps it showing.
                onNext?.invoke(it)
            }, {
                if (showProgress && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                removeObserver()

                // Retry takes precedence over showError; e.g. an HTTP 400 with retry on shows the
                // retry dialog.
                if (retry) {
                    RetrofitManager.showObservableRetryDialog(context, observable, onNext, onError, showProgress, it as Exception)
                } else if (it is HttpException && showError && RetrofitManager.showErrorDialog(context, it, onError)) {

                } else {
                    // Reached for errors that are not HTTP errors, when showError is false, or for
                    // codes showErrorDialog has no dialog for; when that dialog is shown, onError
                    // is left to its button.
                    onError?.invoke()
                }
            }, {
                if (showProgress && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                removeObserver()
            })
    }
}
