/*
 * Runs the optional callback on a dialog button click; a null callback does nothing.
 */
package kr.pelvara.common.http

import android.content.DialogInterface

internal class InvokeCallbackListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        callback?.invoke()
    }
}
