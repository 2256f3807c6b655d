package kr.pelvara.common.safety

/**
 * The nonce that was attested and the signed result, sent for the server to verify.
 */
data class AttestVerifyRequest(val nonce: String, val jws: String?)
