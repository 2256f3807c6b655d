/*
 * A bottom sheet that reads two radio groups when Confirm is tapped. It passes my gender, the
 * preferred gender and the sheet itself to the listener set beforehand. The sheet does not close
 * on its own, so closing it is left to the listener. Without a listener, the tap does nothing.
 */
package kr.pelvara.common.widget

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import kr.pelvara.common.Gender
import kr.pelvara.common.R

/**
 * Asks for my gender and the gender I would like to meet (UNKNOWN: anyone), and hands both to the
 * listener.
 */
class GenderSelectDialog : LayoutBottomSheetFragment() {
    private var selectGenderListener: ((Gender, Gender, LayoutBottomSheetFragment) -> Unit)? = null

    init {
        setLayoutResId(R.layout.dialog_gender_select)
    }

    fun setSelectGenderListener(listener: (Gender, Gender, LayoutBottomSheetFragment) -> Unit) {
        selectGenderListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            // Any state but the female button, including no selection, gives MALE.
            val gender =
                if (view.findViewById<RadioGroup>(R.id.radioGroupMyGender).checkedRadioButtonId == R.id.radioButtonMyFemale) Gender.FEMALE else Gender.MALE
            // With neither preference button checked, UNKNOWN is passed.
            val preferGender = when (view.findViewById<RadioGroup>(R.id.radioGroupPreferGender).checkedRadioButtonId) {
                R.id.radioButtonPreferMale -> Gender.MALE
                R.id.radioButtonPreferFemale -> Gender.FEMALE
                else -> Gender.UNKNOWN
            }
            selectGenderListener?.invoke(gender, preferGender, this)
        }
    }
}
