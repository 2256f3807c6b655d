package kr.pelvara.common.chatting.http

/**
 * Asks to be matched: my gender and the gender I prefer, as Gender names.
 */
data class ConnectForm(val gender: String, val preferGender: String)
