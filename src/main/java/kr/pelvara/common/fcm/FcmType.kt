package kr.pelvara.common.fcm

import android.content.Context
import android.content.Intent
import com.google.gson.GsonBuilder
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto
import kr.pelvara.common.fcm.dto.ChatRoomAllowFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.DisconnectFcmDto
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto
import kr.pelvara.common.fcm.dto.TextMessageFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto

/**
 * The push types the server sends, each with the payload class its data is read into. The name
 * is the push's "type" and the action of the local broadcast.
 */
enum class FcmType(private val dtoClass: Class<out AbstractFcmDto>) {
    /**
     * Each constant name must match the push's "type" string and the action receivers filter on.
     * Renaming one breaks both.
     */
    CONNECT(ConnectFcmDto::class.java),
    DISCONNECT(DisconnectFcmDto::class.java),
    MESSAGE(TextMessageFcmDto::class.java),
    IMAGE_MESSAGE(ImageMessageFcmDto::class.java),
    IMAGE_TIMEOUT_MESSAGE(ImageTimeoutMessageFcmDto::class.java),
    VIDEO_MESSAGE(VideoMessageFcmDto::class.java),
    AUDIO_MESSAGE(AudioMessageFcmDto::class.java),
    FACETALK_MESSAGE(FaceTalkMessageFcmDto::class.java),
    VOICETALK_MESSAGE(VoiceTalkMessageFcmDto::class.java),
    TYPING(TypingFcmDto::class.java),
    NOTICE(NoticeFcmDto::class.java),
    READ_MESSAGE(ReadMessageFcmDto::class.java),
    ROOM_ALLOW(ChatRoomAllowFcmDto::class.java);

    /**
     * Reads the push data into this type's payload and hands it on with an intent whose action
     * is this type's name.
     */
    fun handle(context: Context, json: String): AbstractFcmDto {
        // Gson fills the fields by reflection. A field absent from the push stays null, even where
        // Kotlin declares it non-null.
        val dto = gson.fromJson(json, dtoClass)
        // A fresh intent is built for each push, with this type's name as its action.
        dto.handle(context, Intent(name))
        return dto
    }

    /**
     * A call invitation: a face talk or a voice talk.
     */
    fun isTalkType() = this == FACETALK_MESSAGE || this == VOICETALK_MESSAGE

    /**
     * One Gson instance is shared by every type. Gson instances can be shared across threads.
     */
    private companion object {
        // Dates in pushes have the same shape as in the server's responses.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
    }
}
