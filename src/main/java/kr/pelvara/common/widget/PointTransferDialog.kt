/*
 * A bottom sheet that sends a whole number of points to the user given by setUserId, whose
 * nickname fills the heading. Both setters must run before the view is created. On Confirm it
 * checks the amount, makes the transfer, then fetches my user. Only after both succeed does it
 * post the new balance, show a toast and close.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.PointChangeEvent
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.RxExtensionsKt

/**
 * Gives some of my points to the other user; my new balance is then posted as a PointChangeEvent.
 */
class PointTransferDialog : LayoutBottomSheetFragment() {
    private var otherNickName: String? = null
    private var userId: Long = 0

    init {
        setLayoutResId(R.layout.dialog_point_transfer)
    }

    fun setOtherNickName(nickName: String?) {
        otherNickName = nickName
    }

    fun setUserId(id: Long) {
        userId = id
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textViewPointTransferTo).text = getString(R.string.point_transfer_to, otherNickName)
        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            // Blank or non-numeric text, or a number beyond Int range, gives null. Null, zero and
            // negatives only show the hint toast; nothing is sent.
            val amount = view.findViewById<EditText>(R.id.editTextPointAmount).text.toString().toIntOrNull()
            if (amount == null || amount <= 0) {
                Toast.makeText(requireContext(), R.string.point_transfer_amount, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val api = ChattingApiProvider.getChattingApi()
            // andThen starts the user fetch only after the transfer completes, so the point value
            // posted already has the transfer taken off.
            RxExtensionsKt.processWithProgress(api.transferPoint(userId, amount).andThen(api.getRanchatUser()), requireContext(), {
                EventBus.getInstance().post(PointChangeEvent(it.point))
                Toast.makeText(requireContext(), R.string.point_transfer_completed, Toast.LENGTH_SHORT).show()
                dismiss()
            }, null)
        }
    }
}
