/*
 * An alert with the warning title and text. Its single confirm button has no listener, so tapping
 * it only closes the dialog.
 */
package kr.pelvara.common.widget

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R

/**
 * The chat screen's rules, shown when the screen opens.
 */
class WarningDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.warning_title)
            .setMessage(R.string.warning_description)
            .setPositiveButton(R.string.confirm, null)
            .create()
}
