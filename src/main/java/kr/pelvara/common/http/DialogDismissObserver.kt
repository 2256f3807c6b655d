/*
 * When its lifecycle owner is destroyed, dismisses the given dialog if it is still showing, so no
 * dialog window outlives the activity.
 */
package kr.pelvara.common.http

import android.app.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class DialogDismissObserver(private val dialog: Dialog) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
