/*
 * Shows a bottom sheet for reporting the user whose id is in targetId. The user picks a reason
 * from a radio group. Choosing the direct-entry option shows a free-text field. The report button
 * stays disabled until one of the five radio buttons changes state. A click, throttled to one per
 * 1.5 s, reads the reason code from the checked button's tag, requires detail text when that code
 * is "DIRECT", then calls reportUser. On success it shows a toast and closes.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.jakewharton.rxbinding3.view.clicks
import kr.pelvara.common.R
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.StringUtils
import kr.pelvara.common.extensions.ProcessExtensionsKt
import java.util.concurrent.TimeUnit

class ReportDialog : LayoutBottomSheetFragment() {
    /**
     * Must be set before the report button is pressed, because the click handler unwraps it with
     * !!.
     */
    var targetId: Long? = null

    init {
        setLayoutResId(R.layout.dialog_report)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The detail field is shown only while the direct option is checked, and it is hidden
        // again when the user switches to another reason.
        requireView().findViewById<RadioGroup>(R.id.radioGroupReport).setOnCheckedChangeListener { _, checkedId ->
            requireView().findViewById<EditText>(R.id.editTextReportReason).visibility =
                if (checkedId == R.id.radioButtonDirect) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        // This fires on both check and uncheck. Enabling is idempotent and nothing disables the
        // button again, so after the first selection it stays enabled.
        requireView().findViewById<RadioButton>(R.id.radioButtonAdvertise).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonObscene).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonDirect).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonFakeGender).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonDoNotWantMeet).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<Button>(R.id.buttonReport).isEnabled = true
        }


        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            dismiss()
        }


        requireView().findViewById<Button>(R.id.buttonReport).let {
            // Only the first click in each 1500 ms window passes. A double tap at 0 ms and 400 ms
            // sends one report.
            it.clicks()
                .throttleFirst(1500, TimeUnit.MILLISECONDS)
                .subscribe {
                // The checked button's tag is the reason code sent to the server and compared with
                // "DIRECT" below.
                val selectedReason = requireDialog().findViewById<View>(requireView().findViewById<RadioGroup>(R.id.radioGroupReport).checkedRadioButtonId).tag as String
                val etcReason = requireView().findViewById<EditText>(R.id.editTextReportReason).text.toString()

                // Blocks a direct report when StringUtils.anyEmpty reports the detail text as
                // empty. The dialog stays open so the user can type a reason.
                if( "DIRECT" == selectedReason && StringUtils.anyEmpty(etcReason) ) {
                    Toast.makeText(
                        AppContext.getContext(),
                        R.string.report_reason_detail,
                        Toast.LENGTH_LONG
                    ).show()
                    return@subscribe
                }

                // etcReason is sent for every reason, so text typed before switching away from the
                // direct option is still included.
                ProcessExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().reportUser(targetId!!, selectedReason, etcReason), requireContext(), {
                    Toast.makeText(
                        AppContext.getContext(),
                        R.string.report_dialog_complete,
                        Toast.LENGTH_LONG
                    ).show()
                    dismiss()
                }, null)
            }
        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
