/*
 * Wraps a single product identifier string in an immutable data class.
 */
package kr.pelvara.common.payment

data class SubscribeDto(val productId : String)
