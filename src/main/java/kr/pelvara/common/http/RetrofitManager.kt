/*
 * Singleton holding one Retrofit client, built when the object is first used, and the helpers that
 * run requests for screens. The show and schedule functions post a request runnable to the main
 * thread. On failure that runnable calls back into showErrorDialog or a retry dialog, whose
 * buttons either schedule the same request again or run onError. getErrorMessage and
 * parseErrorMessage turn exceptions into the text of the retry dialog. The show variants default
 * to showing progress, the schedule variants do not.
 */
package kr.pelvara.common.http

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kr.pelvara.common.R
import kr.pelvara.common.chatting.http.ChatApi
import kr.pelvara.common.common.AppContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {

    /**
     * Used only for reading error bodies into ErrorDto; it has none of the date settings of the
     * converter's Gson.
     */
    private val gson = Gson()
    /**
     * Assigned by initRetrofit from the object initializer, so it is set before any other member
     * runs.
     */
    private lateinit var retrofit: Retrofit

    init {
        initRetrofit()
    }

    private fun initRetrofit() {
        val timeoutSeconds = 15L
        // The header interceptor is added before the logging one, so in debug builds the logged
        // requests already carry those headers.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor)

        // Body-level logging writes full request and response bodies and headers to the log, so it
        // is added only in debuggable builds.
        if (AppContext.isDebuggable()) {
            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.BODY)
            clientBuilder.addInterceptor(logging)
        }

        // Dates are parsed with a fixed millisecond and numeric-offset pattern; a server date in
        // any other shape fails conversion of the whole response.
        // The system property "ranchat.server.url" points the client at another server, such as a
        // local one.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("ranchat.server.url", "https://api.service.example/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                        .create()
                )
            )
            .client(clientBuilder.build())
            .build()
    }

    @Synchronized
    fun getChattingServerApi(): ChatApi {
        return retrofit.create(ChatApi::class.java)
    }

    /**
     * Falls back to the generic bad-request text when there is no error body, or when it is not a
     * JSON object with a message.
     */
    private fun parseErrorMessage(e: HttpException): String {
        // errorBody().string() consumes the body, so this read must be the only one for that
        // response.
        return try {
            e.response()?.errorBody()?.string()?.let {
                gson.fromJson(it, ErrorDto::class.java).message
            }
        } catch (ex: Exception) {
            null
        } ?: AppContext.getString(R.string.bad_request)
    }

    private fun getErrorMessage(e: Exception): String? {
        // Each branch either yields a string resource id, turned into text by the run block, or
        // returns text directly. E.g. a ConnectException gives the check_network text, while HTTP
        // 403 or an unmatched exception gives the exception's own message, which may be null.
        return when (e) {
            is ConnectException, is UnknownHostException -> R.string.check_network
            is HttpException -> when (e.code()) {
                400 -> return parseErrorMessage(e)
                401 -> R.string.banned_user_description
                404 -> R.string.page_not_found
                500 -> R.string.server_error
                else -> return e.message
            }
            is SocketTimeoutException -> return AppContext.getString(R.string.network_unavailable)
            else -> return e.message
        }.run {
            return AppContext.getString(this)
        }
    }

    /**
     * True for any context that is not an RxAppCompatActivity, and for such an activity only while
     * it is not finishing.
     */
    internal fun isActivityAlive(context: Context) = context !is RxAppCompatActivity || !context.isFinishing

    // Shows a dialog for the HTTP codes that need user action; returns false when none applies
    internal fun showErrorDialog(context: Context, e: HttpException, onError: (() -> Unit)?): Boolean {
        // Only 400, 401 and 426 set positiveClick, and positiveClick alone decides the result;
        // e.g. a 500 leaves it null, nothing is shown and false is returned.
        var title: String? = null
        var message: String? = null
        var positiveButton: String? = null
        var positiveClick: DialogInterface.OnClickListener? = null

        when (e.code()) {
            400 -> {
                title = AppContext.getString(R.string.bad_request)
                // A missing body gives an empty message; a read failure or a body that is not a
                // JSON object falls back to the exception's message.
                message = try {
                    e.response()?.errorBody()?.string()?.let {
                        gson.fromJson(it, ErrorDto::class.java).message
                    } ?: ""
                } catch (ex: Exception) {
                    e.message().apply {
                        ex.printStackTrace()
                    }
                }
                positiveButton = AppContext.getString(R.string.confirm)
                // For 400, the confirm button hands control back to the caller through onError.
                positiveClick = InvokeCallbackListener(onError)
            }
            401 -> {
                title = AppContext.getString(R.string.banned_user)
                message = AppContext.getString(R.string.banned_user_description)
                positiveButton = AppContext.getString(R.string.confirm)
                // A 401 finishes the activity rather than calling onError.
                positiveClick = FinishActivityListener(context)
            }
            426 -> {
                title = AppContext.getString(R.string.need_upgrade)
                message = AppContext.getString(R.string.need_upgrade_descrption)
                positiveButton = AppContext.getString(R.string.upgrade)
                // For 426, onError runs after the store page is requested.
                positiveClick = OpenMarketListener(context, onError)
            }
        }

        // Returns true once a listener was chosen, whether the dialog appears or, when showing it
        // throws, a short toast of the message; the toast has no button, so no listener runs.
        return positiveClick?.let {
            try {
                AlertDialog.Builder(context).apply {
                    setTitle(title)
                    setMessage(message)
                    // Not cancelable, so the positive button and its listener are the only way
                    // out.
                    setCancelable(false)
                    setPositiveButton(positiveButton, positiveClick)
                }.show()
            } catch (e: Exception) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }

            true
        } ?: false
    }

    /**
     * Called by a request runnable after a failure with retry on. Retry schedules the same
     * Completable again with retry still on, and Cancel runs onError.
     */
    internal fun showCompletableRetryDialog(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?,
        showProgress: Boolean,
        e: Exception
    ) {
        // For a finishing activity nothing is shown and onError is not called.
        if (!isActivityAlive(context)) return

        // A 426 gets the upgrade dialog instead of the retry dialog; its result is not checked,
        // since 426 always has a listener there.
        if (e is HttpException && e.code() == 426) {
            showErrorDialog(context, e, onError)
            return
        }

        // If the dialog cannot be shown, the caller hears of the failure through onError.
        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.request_retry)
                // E.g. a ConnectException shows the check_network text, a 400 shows the server's
                // message or the bad-request fallback.
                setMessage(getErrorMessage(e))
                setCancelable(false)
                setPositiveButton(
                    R.string.retry,
                    CompletableRetryListener(context, completable, onSuccess, onError, showProgress)
                )
                setNegativeButton(R.string.cancel, CompletableCancelListener(onError))
            }.show()
        } catch (e: Exception) {
            onError?.invoke()
        }
    }

    /**
     * Same flow as showCompletableRetryDialog, with ObservableRetryListener rescheduling the
     * Observable and Cancel running onError.
     */
    internal fun <T> showObservableRetryDialog(
        context: Context,
        observable: Observable<T>,
        onNext: ((T) -> Unit)?,
        onError: (() -> Unit)?,
        showProgress: Boolean,
        e: Exception
    ) {
        if (!isActivityAlive(context)) return

        if (e is HttpException && e.code() == 426) {
            showErrorDialog(context, e, onError)
            return
        }

        try {
            AlertDialog.Builder(context).apply {
                setTitle(R.string.request_retry)
                setMessage(getErrorMessage(e))
                setCancelable(false)
                setPositiveButton(
                    R.string.retry,
                    ObservableRetryListener(context, observable, onNext, onError, showProgress)
                )
                setNegativeButton(R.string.cancel, ObservableCancelListener(onError))
            }.show()
        } catch (e: Exception) {
            // As for a Completable, a dialog that cannot be shown ends in onError.
            onError?.invoke()
        }
    }

    /**
     * Defaults to progress and the error dialog, with no retry. The Disposable is the one from
     * scheduleDirect; the subscription made inside the runnable is not returned, so disposing
     * cannot stop a request that has already been subscribed.
     */
    @JvmOverloads
    fun showCompletable(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = true,
        showError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return scheduleCompletable(context, completable, onSuccess, onError, showProgress, showError, retry)
    }

    /**
     * Same defaults and Disposable rule as showCompletable, for a request that emits items through
     * onNext.
     */
    @JvmOverloads
    fun <T> showObservable(
        context: Context,
        observable: Observable<T>,
        onNext: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = true,
        showError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return scheduleObservable(context, observable, onNext, onError, showProgress, showError, retry)
    }

    /**
     * Posts the runnable to the main thread even when called from it, so the request starts on a
     * later loop turn; unlike showCompletable, showProgress defaults to false.
     */
    fun scheduleCompletable(
        context: Context,
        completable: Completable,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = false,
        showError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return AndroidSchedulers.mainThread().scheduleDirect(
            CompletableRequestRunnable(
                context,
                showProgress,
                completable,
                onSuccess,
                retry,
                onError,
                showError
            )
        )
    }

    /**
     * Observable twin of scheduleCompletable; ObservableRetryListener calls it with retry true and
     * showError left at its default.
     */
    @JvmOverloads
    fun <T> scheduleObservable(
        context: Context,
        observable: Observable<T>,
        onNext: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = false,
        showError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return AndroidSchedulers.mainThread().scheduleDirect(
            ObservableRequestRunnable(context, showProgress, observable, onNext, retry, onError, showError)
        )
    }

    /**
     * Shape both error parsers expect in a 400 body: a JSON object whose message field is shown to
     * the user.
     */
    data class ErrorDto(val message: String)
}
