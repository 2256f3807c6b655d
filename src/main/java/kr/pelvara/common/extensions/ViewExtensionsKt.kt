/*
 * Adds a View extension that waits the given delay, then focuses the view and asks the input
 * method manager to show the soft keyboard for it.
 */
package kr.pelvara.common.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import kr.pelvara.common.common.AppContext

fun View.showKeyboard(delay: Long = 0) {
    this.postDelayed({
        requestFocus()
        val imm = AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)
    }, delay)
}
