/*
 * Payloads of the pushes that carry a chat message. Each builds the other user's Message through
 * otherMessage, which stamps it with the arrival time, and gives a notification line: the text
 * itself for a text message, a fixed string for media and call invitations.
 */
package kr.pelvara.common.fcm.dto

import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.photo.MediaEntity

class TextMessageFcmDto(val message: String) : AbstractFcmDto() {
    override fun getChatMessage() = otherMessage(MessageType.OTHER_TEXT, message)

    override fun getNotificationMessage() = message
}

class ImageMessageFcmDto(val imageUrl: String, val width: Int, val height: Int) : AbstractFcmDto() {
    /**
     * The pushed size is taken as the image's size rather than read from the file, which is a URL
     * here.
     */
    override fun getChatMessage() = otherMessage(
        MessageType.OTHER_IMAGE, media = MediaEntity(path = imageUrl, width = width, height = height)
    )

    override fun getNotificationMessage() = text(R.string.image_message)
}

/**
 * An image the other user may look at once, for timeout milliseconds.
 */
class ImageTimeoutMessageFcmDto(val imageUrl: String, val timeout: Long, val width: Int, val height: Int) :
    AbstractFcmDto() {
    /**
     * The timeout goes on the Message itself, beside the media.
     */
    override fun getChatMessage() = otherMessage(
        MessageType.OTHER_IMAGE_TIME_OUT,
        media = MediaEntity(path = imageUrl, width = width, height = height),
        timeout = timeout
    )

    override fun getNotificationMessage() = text(R.string.image_message)
}

class VideoMessageFcmDto(val videoUrl: String, val thumbnailUrl: String, val thumbWidth: Int, val thumbHeight: Int) :
    AbstractFcmDto() {
    /**
     * The thumbnail's size stands for the video's. Since thumbPath is set, MediaEntity.thumbFile
     * uses it and never extracts a frame.
     */
    override fun getChatMessage() = otherMessage(
        MessageType.OTHER_VIDEO,
        media = MediaEntity(
            path = videoUrl, thumbPath = thumbnailUrl, mediaType = MediaEntity.MediaType.VIDEO,
            width = thumbWidth, height = thumbHeight
        )
    )

    override fun getNotificationMessage() = text(R.string.video_message)
}

/**
 * The audio URL is the media path; no size is sent.
 */
class AudioMessageFcmDto(val audioUrl: String) : AbstractFcmDto() {
    override fun getChatMessage() = otherMessage(
        MessageType.OTHER_AUDIO, media = MediaEntity(path = audioUrl, mediaType = MediaEntity.MediaType.VIDEO)
    )

    override fun getNotificationMessage() = text(R.string.voice_message)
}

/**
 * An invitation to the face-talk room of the given name.
 */
class FaceTalkMessageFcmDto(val twilioRoomName: String) : AbstractFcmDto() {
    /**
     * Carries no text; the room name is the only content.
     */
    override fun getChatMessage() = otherMessage(MessageType.OTHER_FACE_TALK, twilioRoomName = twilioRoomName)

    override fun getNotificationMessage() = text(R.string.facetalk)
}

/**
 * An invitation to the voice-talk room of the given name.
 */
class VoiceTalkMessageFcmDto(val twilioRoomName: String) : AbstractFcmDto() {
    override fun getChatMessage() = otherMessage(MessageType.OTHER_VOICE_TALK, twilioRoomName = twilioRoomName)

    override fun getNotificationMessage() = text(R.string.voicetalk)
}
