package kr.pelvara.common.room

import kr.pelvara.common.chatting.Message
import java.util.Date

/**
 * A message of a friend room as the room chat reads it back from the local cache.
 */
data class RoomMessageDto(
    val message: String?,
    val type: Message.MessageType,
    val read: Boolean,
    val sendAt: Date?,
    val twilioRoomName: String?,
    val media: MediaDto?
) {
    /**
     * A message's media: where it is, its thumbnail (null when it has none) and its size. Stored
     * as JSON in the cache's media column.
     */
    data class MediaDto(val path: String?, val thumbPath: String?, val width: Int, val height: Int)
}
