/*
 * Button listener that opens the store details page for the app through a market link, then runs
 * the optional callback.
 */
package kr.pelvara.common.http

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

internal class OpenMarketListener(private val context: Context, private val callback: (() -> Unit)?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The id is the package name of the given context, so the page shown is the one for
            // the running app.
            data = Uri.parse("market://details?id=${context.packageName}")
        }

        // With no app on the device that handles market links, the callback still runs.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        callback?.invoke()
    }
}
