/*
 * Runs the optional callback on a dialog button click, whichever button; null does nothing.
 */
package kr.pelvara.common.http

import android.content.DialogInterface

internal class ObservableCancelListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback?.invoke()
    }
}
