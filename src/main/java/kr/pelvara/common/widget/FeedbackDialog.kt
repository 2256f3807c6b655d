/*
 * Shows a bottom sheet where the user types feedback and sends it to the chatting API. The text
 * field's listener keeps the confirm button enabled only while the field has text. On confirm, the
 * trimmed text gets a diagnostic footer (app version, device, user key, SDK level, manufacturer)
 * and is sent through processNoAlert. On success the user sees a toast and the sheet closes.
 * Cancel closes the sheet without sending.
 */
package kr.pelvara.common.widget

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kr.pelvara.common.R
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.extensions.EditTextExtensionsKt
import kr.pelvara.common.extensions.ProcessExtensionsKt

class FeedbackDialog : LayoutBottomSheetFragment() {
    init {
        setLayoutResId(R.layout.dialog_feedback)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        EditTextExtensionsKt.addAfterTextChangedListener(requireView().findViewById<EditText>(R.id.editTextFeedback)) { editable ->
            requireView().findViewById<Button>(R.id.buttonConfirm).apply{
                // Whitespace-only input such as "   " still enables the button, because this
                // checks length and not content.
                isEnabled = editable.isNotEmpty()
            }
        }

        requireView().findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            val contents = requireView().findViewById<EditText>(R.id.editTextFeedback).text.toString().trim()
            // A blank entry that got past the button state ends the click here without a request.
            if( contents.isBlank() ) {
                return@setOnClickListener
            }

            // trimIndent applies only to the raw string, so the user's text is followed on a new
            // line by the dashed separator, a blank line, and one "label : value" line per field.
            val feedbackContent = contents + """
                            
                            -------------------------
                            
                            App Version : ${ContextExtensionsKt.getVersionName(requireContext())}
                            Device : ${Build.DEVICE}
                            User Key : ${AppSettings.getUniqueKey()}
                            OS : ${Build.VERSION.SDK_INT}
                            MANUFACTURER : ${Build.MANUFACTURER}
                            """.trimIndent()

            ProcessExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().sendFeedback(feedbackContent), requireContext(), {
                Toast.makeText(
                    requireContext(),
                    R.string.sended_feedback,
                    Toast.LENGTH_SHORT
                ).show()
                // Dismissal happens only in the success callback.
                dismiss()
            }, null)
        }

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            dismiss()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
