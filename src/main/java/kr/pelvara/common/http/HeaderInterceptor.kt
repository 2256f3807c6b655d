/*
 * OkHttp interceptor that copies each outgoing request, sets a fixed group of client headers on
 * the copy and sends the copy down the chain. Every value is read again for each request from app
 * settings, preferences, build constants, the push token and device checks, so a changed locale,
 * language choice or token shows on the next call. header() replaces any earlier value of the same
 * name.
 */
package kr.pelvara.common.http

import com.google.firebase.iid.FirebaseInstanceId
import kr.pelvara.common.R
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.extensions.PrefUtils
import kr.pelvara.common.extensions.RootDetector
import kr.pelvara.common.extensions.ContextExtensionsKt
import okhttp3.Interceptor
import okhttp3.Response

// Adds user, device and client information headers to every request
internal object HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.request().newBuilder().run {
            header("USER-LOCALE", AppSettings.getLocale().language)
            header("USER-UNIQUE-KEY", AppSettings.getUniqueKey())
            header("USER-DEVICE", android.os.Build.DEVICE)
            header("USER-MANUFACTURER", android.os.Build.MANUFACTURER)
            // Sends "none" when no language preference has been saved.
            header("USER-LANGUAGE", PrefUtils.getString("priority.select.language", "none"))
            header("USER-VERSION", ContextExtensionsKt.getVersionCode(AppContext.getContext()).toString())
            header("USER-CLIENT", AppContext.getString(R.string.client_type))
            // Sent as an empty string while no token is available.
            header("USER-TOKEN", FirebaseInstanceId.getInstance().token ?: "")
            header("USER-ROOTING", if (RootDetector.isRooted()) "true" else "false")
            header("USER-PLAY-STORE", if (ContextExtensionsKt.isAvailablePlayStore(AppContext.getContext())) "true" else "false")

            chain.proceed(build())
        }
    }
}
