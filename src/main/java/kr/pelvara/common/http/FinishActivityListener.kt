/*
 * Dialog button listener that finishes the activity; the context must be an RxAppCompatActivity,
 * or the cast throws on click.
 */
package kr.pelvara.common.http

import android.content.Context
import android.content.DialogInterface
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

internal class FinishActivityListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (context as RxAppCompatActivity).finish()
    }
}
