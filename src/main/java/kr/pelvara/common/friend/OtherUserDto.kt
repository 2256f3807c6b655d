/*
 * Immutable value type holding another user's profile fields; avatarLink is its only nullable
 * field.
 */
package kr.pelvara.common.friend

import java.util.Date

import kr.pelvara.common.Gender

data class OtherUserDto(
    val ranchatUserId: Long,
    val gender: Gender,
    val nickname: String,
    val countryCode: String,
    val signedAt: Date,
    val avatarLink: String?,
)
