/*
 * Holds one chat message row for a room: its key, room, text, message type, optional media, read
 * flag, send time and room name. getDisplayText turns media and call types into a localized label
 * through AppContext and otherwise gives the raw text. RoomMessageDao uses the two nested
 * converters to store the type as its enum constant name and the media as a Gson JSON string. Both
 * converters must be able to read back anything they wrote.
 */
package kr.pelvara.common.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.room.RoomMessageDto;

public class RoomMessage {

    private Long id;
    private Long roomId;
    private String message;
    private Message.MessageType type;
    private RoomMessageDto.MediaDto media;
    private boolean read;
    private Date sendAt;
    private String twilioRoomName;

    public RoomMessage() {
    }

    public RoomMessage(Long id, Long roomId, String message, Message.MessageType type, RoomMessageDto.MediaDto media, boolean read, Date sendAt, String twilioRoomName) {
        this.id = id;
        this.roomId = roomId;
        this.message = message;
        this.type = type;
        this.media = media;
        this.read = read;
        this.sendAt = sendAt;
        this.twilioRoomName = twilioRoomName;
    }

    /**
     * Image types, including the two time-out variants, map to image_message. Audio maps to
     * voice_message, video to video_message, and the two talk kinds to their own strings. Any
     * other type, or a null type, returns message unchanged, which may be null.
     */
    public String getDisplayText() {
        int res;
        if (type == Message.MessageType.OTHER_IMAGE || type == Message.MessageType.ME_IMAGE
                || type == Message.MessageType.ME_IMAGE_TIME_OUT || type == Message.MessageType.OTHER_IMAGE_TIME_OUT) {
            res = R.string.image_message;
        } else if (type == Message.MessageType.OTHER_AUDIO || type == Message.MessageType.ME_AUDIO) {
            res = R.string.voice_message;
        } else if (type == Message.MessageType.OTHER_VIDEO || type == Message.MessageType.ME_VIDEO) {
            res = R.string.video_message;
        } else if (type == Message.MessageType.OTHER_FACE_TALK || type == Message.MessageType.ME_FACE_TALK) {
            res = R.string.facetalk;
        } else if (type == Message.MessageType.OTHER_VOICE_TALK || type == Message.MessageType.ME_VOICE_TALK) {
            res = R.string.voicetalk;
        } else {
            return this.message;
        }

        return AppContext.getString(res);
    }

    static class MessageTypeConverter {
        public String toName(Message.MessageType type) {
            // A null type throws NullPointerException here, and the DAO calls this on every insert
            // and update, so type must be set first.
            return type.name();
        }

        public Message.MessageType fromName(String name) {
            // valueOf is exact and case-sensitive: a stored name that matches no current constant,
            // for example after a constant is renamed, throws IllegalArgumentException while the
            // row is read.
            return Message.MessageType.valueOf(name);
        }
    }

    static class MediaConverter {
        /**
         * One Gson instance is shared by every converter. Gson is thread-safe, so DAOs on
         * different threads can use it at once.
         */
        private static Gson gson = new GsonBuilder().create();

        public String toJson(RoomMessageDto.MediaDto media) {
            // The JSON string goes into the media column; the DAO calls this only for non-null
            // media.
            return gson.toJson(media);
        }

        public RoomMessageDto.MediaDto fromJson(String data) {
            return gson.fromJson(data, RoomMessageDto.MediaDto.class);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSendAt(Date sendAt) {
        this.sendAt = sendAt;
    }

    public void setType(Message.MessageType type) {
        this.type = type;
    }

    public void setMedia(RoomMessageDto.MediaDto media) {
        this.media = media;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setTwilioRoomName(String twilioRoomName) {
        this.twilioRoomName = twilioRoomName;
    }

    /** Not-null value. */
    public Long getRoomId() {
        return roomId;
    }

    public Message.MessageType getType() {
        return type;
    }

    public RoomMessageDto.MediaDto getMedia() {
        return media;
    }

    public boolean isRead() {
        return read;
    }

    public Date getSendAt() {
        return sendAt;
    }

    public String getMessage() {
        return message;
    }

    public String getTwilioRoomName() {
        return twilioRoomName;
    }

}
