package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.common.AppSettings

/**
 * The server matched this user with another: who the other user is and how to reach them.
 */
class ConnectFcmDto(
    val userId: Long?,
    val nickname: String,
    val gender: Gender,
    val clientType: String?,
    val profileImage: String?
) : AbstractFcmDto() {
    /**
     * Shown as a system line, not as words from the partner.
     */
    override fun getChatMessage() = systemMessage(text(R.string.chat_connected))

    /**
     * The new partner becomes the session first, so this push and the partner's later ones reach
     * the chat screen.
     */
    override fun handle(context: Context, intent: Intent) {
        // Each setting is taken from this push, nulls included, so no field of the previous
        // partner is kept.
        AppSettings.setFallbackOtherToken(fromToken)
        AppSettings.setFallbackOtherClientType(clientType)
        AppSettings.setFallbackOtherUserId(userId)
        AppSettings.setFallbackOtherNickname(nickname)
        AppSettings.setFallbackOtherGender(gender.name)
        AppSettings.setFallbackOtherProfileImage(profileImage)
        super.handle(context, intent)
    }
}
