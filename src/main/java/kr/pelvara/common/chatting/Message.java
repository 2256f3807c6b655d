/*
 * Chat message model that can be parcelled and sorted. Companion.fromRoomMessage turns a
 * RoomMessageDto into a Message and attaches a MediaEntity for media types. compareOrder orders
 * messages by sentAt and places failed or unsent ones last. writeToParcel and
 * MessageCreator.createFromParcel read and write the same fields in the same order, so the two
 * must change together. Delivery state lives in the mutable progress, read and error flags, which
 * callers update after construction.
 */
package kr.pelvara.common.chatting;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Date;

import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

/**
 * Comparable is used raw, so compareTo casts its argument, and passing anything other than a
 * Message throws ClassCastException.
 */
public final class Message implements Parcelable, Comparable {

    /**
     * Static holder for the factory that maps a RoomMessageDto to a Message.
     */
    public static final Companion Companion = new Companion(null);

    private final String content;
    private final MessageType type;

    private MediaEntity mediaEntity;
    private Date sentAt;

    /**
     * progress and error feed isDelivered. error also pushes the message behind sent messages in
     * compareOrder.
     */
    private boolean progress;
    private boolean read;
    private boolean error;

    /**
     * Nullable. writeToParcel writes a presence int before the value, so null survives parcelling.
     */
    private Long timeout;
    /**
     * fromRoomMessage sets this to -1. The mask constructor defaults it to 0.
     */
    private long viewAt;
    private final String twilioRoomName;

    /**
     * Not written to the parcel and not part of equals, hashCode or toString, so it is absent
     * after a parcel round trip.
     */
    private Message previous;

    public final String getContent() {
        return this.content;
    }

    public final MessageType getType() {
        return this.type;
    }

    public final MediaEntity getMediaEntity() {
        return this.mediaEntity;
    }

    public final void setMediaEntity(MediaEntity mediaEntity) {
        this.mediaEntity = mediaEntity;
    }

    public final Date getSentAt() {
        return this.sentAt;
    }

    public final void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public final boolean getProgress() {
        return this.progress;
    }

    public final void setProgress(boolean progress) {
        this.progress = progress;
    }

    public final boolean getRead() {
        return this.read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    /**
     * True only when the message is neither in progress nor failed. For example, progress=false
     * and error=true gives false.
     */
    public final boolean isDelivered() {
        return !this.progress && !this.error;
    }

    public final boolean getError() {
        return this.error;
    }

    public final void setError(boolean error) {
        this.error = error;
    }

    public final Long getTimeout() {
        return this.timeout;
    }

    public final void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public final long getViewAt() {
        return this.viewAt;
    }

    public final void setViewAt(long viewAt) {
        this.viewAt = viewAt;
    }

    public final String getTwilioRoomName() {
        return this.twilioRoomName;
    }

    public final Message getPrevious() {
        return this.previous;
    }

    public final void setPrevious(Message previous) {
        this.previous = previous;
    }

    /**
     * Returns 1 when only this message has an error or no sentAt, -1 when only other does, 0 when
     * both do, otherwise compares sentAt.
     */
    public int compareOrder(Message other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        // Worked case: if this was sent at 1000 ms and other at 2000 ms, both pass every check and
        // Date.compareTo returns a negative number, so this sorts first.
        boolean thisError = this.error;
        if (!thisError) {
            Date thisSentAt = this.sentAt;
            if (thisSentAt != null) {
                boolean otherError = other.error;
                if (!otherError) {
                    Date otherSentAt = other.sentAt;
                    if (otherSentAt != null) {
                        // This re-reads a field already checked non-null above, so the null check
                        // that follows does not fire on a single-threaded call.
                        thisSentAt = this.sentAt;
                        if (thisSentAt == null) {
                            Intrinsics.throwNpe();
                        }
                        otherSentAt = other.sentAt;
                        // An earlier sentAt gives a negative result, so an ascending sort puts
                        // older messages first.
                        return thisSentAt.compareTo(otherSentAt);
                    }
                }
                // Reached when this message was sent but the other failed or lacks sentAt, so this
                // one sorts before the other.
                return -1;
            }
        }

        // Reached when this message failed or has no sentAt: two such messages compare equal, and
        // a sent other sorts ahead.
        return (other.error || other.sentAt == null) ? 0 : 1;
    }

    @Override
    public int compareTo(Object other) {
        // Lets Collections.sort on a list of messages use compareOrder.
        return compareOrder((Message) other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        // The field order here must match the reads in MessageCreator exactly. The enum goes by
        // name, so reordering MessageType constants does not break parcels, but renaming them
        // does.
        parcel.writeString(this.content);
        parcel.writeString(this.type.name());
        MediaEntity media = this.mediaEntity;
        boolean flag;
        // Writes a presence int of 1 before the media's own fields, or only a 0 when there is no
        // media.
        if (media != null) {
            flag = true;
            parcel.writeInt(flag ? 1 : 0);
            media.writeToParcel(parcel, 0);
        } else {
            flag = false;
            parcel.writeInt(flag ? 1 : 0);
        }
        // sentAt goes through Serializable, which also handles null.
        parcel.writeSerializable(this.sentAt);

        // Each boolean becomes an int of 1 or 0, and the reader treats any nonzero value as true.
        flag = this.progress;
        parcel.writeInt(flag ? 1 : 0);
        flag = this.read;
        parcel.writeInt(flag ? 1 : 0);
        flag = this.error;
        parcel.writeInt(flag ? 1 : 0);
        Long timeoutValue = this.timeout;
        // Same presence-int scheme as mediaEntity: 1 followed by the long, or only 0 for null.
        if (timeoutValue != null) {
            flag = true;
            parcel.writeInt(flag ? 1 : 0);
            parcel.writeLong(timeoutValue);
        } else {
            flag = false;
            parcel.writeInt(flag ? 1 : 0);
        }

        parcel.writeLong(this.viewAt);
        parcel.writeString(this.twilioRoomName);
    }

    /**
     * Only type is checked for null; every other reference may be null.
     */
    public Message(String content, MessageType type, MediaEntity mediaEntity, Date sentAt, boolean progress, boolean read, boolean error, Long timeout, long viewAt, String twilioRoomName) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.content = content;
        this.type = type;
        this.mediaEntity = mediaEntity;
        this.sentAt = sentAt;
        this.progress = progress;
        this.read = read;
        this.error = error;
        this.timeout = timeout;
        this.viewAt = viewAt;
        this.twilioRoomName = twilioRoomName;
    }

    // Uses the default value for each argument whose bit is set in mask.
    public Message(String content, MessageType type, MediaEntity mediaEntity, Date sentAt, boolean progress, boolean read, boolean error, Long timeout, long viewAt, String twilioRoomName, int mask, DefaultConstructorMarker marker) {
        // Bit meanings: 1 content, 4 mediaEntity, 8 sentAt, 16 progress (default true), 32 read,
        // 64 error, 128 timeout, 256 viewAt, 512 twilioRoomName. Bit 2 is skipped because type has
        // no default.
        this((mask & 1) != 0 ? null : content, type, (mask & 4) != 0 ? null : mediaEntity,
                (mask & 8) != 0 ? null : sentAt, (mask & 16) != 0 ? true : progress, (mask & 32) != 0 ? false : read,
                (mask & 64) != 0 ? false : error, (mask & 128) != 0 ? null : timeout, (mask & 256) != 0 ? 0L : viewAt,
                (mask & 512) != 0 ? null : twilioRoomName);
    }

    @Override
    public String toString() {
        return "Message(content=" + this.content + ", type=" + this.type + ", mediaEntity=" + this.mediaEntity + ", sentAt=" + this.sentAt + ", progress=" + this.progress + ", read=" + this.read + ", error=" + this.error + ", timeout=" + this.timeout + ", viewAt=" + this.viewAt + ", twilioRoomName=" + this.twilioRoomName + ")";
    }

    @Override
    public int hashCode() {
        String contentValue = this.content;
        // Standard 31-multiplier combination over every field except previous. Null references add
        // 0.
        int result = (contentValue != null ? contentValue.hashCode() : 0) * 31;
        MessageType typeValue = this.type;
        result = (result + (typeValue != null ? typeValue.hashCode() : 0)) * 31;
        MediaEntity mediaValue = this.mediaEntity;
        result = (result + (mediaValue != null ? mediaValue.hashCode() : 0)) * 31;
        Date sentAtValue = this.sentAt;
        result = (result + (sentAtValue != null ? sentAtValue.hashCode() : 0)) * 31;
        result = (result + (this.progress ? 1 : 0)) * 31;
        result = (result + (this.read ? 1 : 0)) * 31;
        result = (result + (this.error ? 1 : 0)) * 31;
        Long timeoutValue = this.timeout;
        result = (result + (timeoutValue != null ? timeoutValue.hashCode() : 0)) * 31;
        long viewAtValue = this.viewAt;
        // Folds the long into an int by XORing its high and low 32 bits, the same way
        // Long.hashCode does.
        result = (result + (int)(viewAtValue ^ viewAtValue >>> 32)) * 31;
        String roomName = this.twilioRoomName;
        return result + (roomName != null ? roomName.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Message) {
                Message other = (Message)obj;
                // Compares every field except previous, matching hashCode.
                if (Intrinsics.areEqual(this.content, other.content) && Intrinsics.areEqual(this.type, other.type) && Intrinsics.areEqual(this.mediaEntity, other.mediaEntity) && Intrinsics.areEqual(this.sentAt, other.sentAt) && this.progress == other.progress && this.read == other.read && this.error == other.error && Intrinsics.areEqual(this.timeout, other.timeout) && this.viewAt == other.viewAt && Intrinsics.areEqual(this.twilioRoomName, other.twilioRoomName)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public static final class Companion {
        /**
         * Requires a non-null roomMessage. For media types, its media and sendAt must also be
         * non-null, or this throws.
         */
        public final Message fromRoomMessage(RoomMessageDto roomMessage) {
            Intrinsics.checkParameterIsNotNull(roomMessage, "roomMessage");
            String text = roomMessage.getMessage();
            MessageType type = roomMessage.getType();
            boolean read = roomMessage.getRead();
            Date sendAt = roomMessage.getSendAt();
            String twilioRoomName = roomMessage.getTwilioRoomName();
            // Mask 68 is 4 + 64, so mediaEntity becomes null and error false whatever is passed.
            // progress false, timeout 0 and viewAt -1 are used as given.
            Message message = new Message(text, type, null, sendAt, false, read, false, 0L, -1L, twilioRoomName, 68, null);
            // Text, call, unknown, typing, system and disconnect types carry no media; every other
            // type expects a media payload.
            if (roomMessage.getType() != MessageType.DISCONNECT && roomMessage.getType() != MessageType.ME_TEXT && roomMessage.getType() != MessageType.OTHER_TEXT && roomMessage.getType() != MessageType.ME_FACE_TALK && roomMessage.getType() != MessageType.OTHER_FACE_TALK && roomMessage.getType() != MessageType.ME_VOICE_TALK && roomMessage.getType() != MessageType.OTHER_VOICE_TALK && roomMessage.getType() != MessageType.UNKNOWN && roomMessage.getType() != MessageType.TYPING && roomMessage.getType() != MessageType.SYSTEM) {
                RoomMessageDto.MediaDto media = roomMessage.getMedia();
                // A media type with no media payload throws NullPointerException here.
                if (media == null) {
                    Intrinsics.throwNpe();
                }

                String path = media.getPath();
                String thumbPath = roomMessage.getMedia().getThumbPath();
                // sendAt's time is read here, so sendAt must be non-null for media types.
                Long sentTime = roomMessage.getSendAt().getTime();
                // The media kind comes from a case-sensitive check for "IMAGE" in the enum name.
                // ME_IMAGE_TIME_OUT gives IMAGE, while any other media type, including ME_AUDIO
                // and OTHER_AUDIO, gives VIDEO.
                message.setMediaEntity(new MediaEntity(null, path, thumbPath, null, sentTime, null, null, StringsKt.contains(roomMessage.getType().name(), "IMAGE", false) ? MediaEntity.MediaType.IMAGE : MediaEntity.MediaType.VIDEO, roomMessage.getMedia().getWidth(), roomMessage.getMedia().getHeight()));
            }

            return message;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each constant records which side sent it. ME_ constants set only myMessage, OTHER_ constants
     * set only otherMessage, and SYSTEM, DISCONNECT, UNKNOWN and TYPING set neither.
     */
    public static enum MessageType {
        ME_TEXT(true, false),
        ME_IMAGE(true, false),
        ME_AUDIO(true, false),
        ME_VIDEO(true, false),
        ME_IMAGE_TIME_OUT(true, false),
        ME_FACE_TALK(true, false),
        ME_VOICE_TALK(true, false),
        OTHER_TEXT(false, true),
        OTHER_IMAGE(false, true),
        OTHER_AUDIO(false, true),
        OTHER_VIDEO(false, true),
        OTHER_IMAGE_TIME_OUT(false, true),
        OTHER_FACE_TALK(false, true),
        OTHER_VOICE_TALK(false, true),
        SYSTEM(false, false),
        DISCONNECT(false, false),
        UNKNOWN(false, false),
        TYPING(false, false);

        private final boolean myMessage;
        private final boolean otherMessage;

        public final boolean getMyMessage() {
            return this.myMessage;
        }

        public final boolean getOtherMessage() {
            return this.otherMessage;
        }

        private MessageType(boolean myMessage, boolean otherMessage) {
            this.myMessage = myMessage;
            this.otherMessage = otherMessage;
        }
    }

    /**
     * Rebuilds a Message from a parcel written by writeToParcel.
     */
    public static final class MessageCreator implements Creator {
        @Override
        public final Message createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "in");
            // Java evaluates arguments left to right, which keeps these reads in the same order as
            // the writes. Enum.valueOf throws IllegalArgumentException if the parcel holds a type
            // name that no longer exists.
            return new Message(parcel.readString(), Enum.valueOf(MessageType.class, parcel.readString()), parcel.readInt() != 0 ? MediaEntity.CREATOR.createFromParcel(parcel) : null, (Date) parcel.readSerializable(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0 ? Long.valueOf(parcel.readLong()) : null, parcel.readLong(), parcel.readString());
        }

        @Override
        public final Message[] newArray(int size) {
            return new Message[size];
        }
    }

    /**
     * Parcelable requires a static CREATOR field to rebuild instances.
     */
    public static final Creator CREATOR = new MessageCreator();

}
