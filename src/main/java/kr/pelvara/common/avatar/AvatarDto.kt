/*
 * One selectable avatar, with its server id, image link and gender.
 */
package kr.pelvara.common.avatar

import kr.pelvara.common.Gender

data class AvatarDto(val id: Long,
                          val link: String,
                          val gender: Gender)
