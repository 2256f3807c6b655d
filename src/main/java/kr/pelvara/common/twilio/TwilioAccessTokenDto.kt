package kr.pelvara.common.twilio

/**
 * An access token for joining one call room.
 */
data class TwilioAccessTokenDto(val token: String)
