/*
 * Immutable value pairing one message with user details; the generated equals compares all seven
 * fields, and avatarLink may be null.
 */
package kr.pelvara.common.message

import java.util.Date

import kr.pelvara.common.Gender

data class MessageDto(
    val messageId: Long,
    val userId: Long,
    val gender: Gender,
    val nickname: String,
    val content: String,
    val createdAt: Date,
    val avatarLink: String?,
)
