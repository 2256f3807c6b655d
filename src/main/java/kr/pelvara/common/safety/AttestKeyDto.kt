package kr.pelvara.common.safety

/**
 * The API key the attestation call is made with.
 */
data class AttestKeyDto(val key: String)
