/*
 * Immutable form carrying one message text plus bulk-send parameters; count is not range-checked
 * here.
 */
package kr.pelvara.common.message

import kr.pelvara.common.Gender

data class MessageBulkForm(
    val gender: Gender,
    val count: Int,
    val equalCountry: Boolean,
    val message: String,
)
