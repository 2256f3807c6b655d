/*
 * Immutable value for one matching-history entry; omitting gender at construction yields
 * Gender.MALE.
 */
package kr.pelvara.common.matching

import java.util.Date

import kr.pelvara.common.Gender

data class MatchingHistoryDto(
    val userId: Long,
    val nickname: String,
    val gender: Gender = Gender.MALE,
    val createdAt: Date,
    val avatarLink: String?,
)
