/*
 * Holds one SKU's display data; the amount is locale-formatted, and a "TIME" type marks time-based
 * items.
 */
package kr.pelvara.common.payment

import java.text.NumberFormat

data class SkuItemDto(
    val skuName: String,
    var price: String,
    val amount: Int,
    val type: String
) {
    fun getFormatAmount(): String {
        return NumberFormat.getInstance().format(amount)
    }

    fun isTimeType(): Boolean {
        return "TIME" == type
    }
}
