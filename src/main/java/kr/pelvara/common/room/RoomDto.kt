/*
 * Describes one chat room from this user's side, with the other party's details and the latest
 * message state, and lets it travel through Android Parcels. writeToParcel and
 * ParcelCreator.createFromParcel must agree on field order and encoding, so a field change needs
 * both updated. compareTo sorts rooms in three groups: allowed first, then not-allowed rooms where
 * this user is not master, then not-allowed rooms where this user is master. Within each group the
 * newest message comes first.
 */
package kr.pelvara.common.room

import android.os.Parcel
import android.os.Parcelable
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import java.util.Date

data class RoomDto (
    val roomId: Long,
    val userId: Long, //상대방 아이디
    val gender: Gender,
    val nickname: String,
    val otherFcmToken: String?,
    val otherClientType: String,
    val master: Boolean,
    var allow: Boolean,
    val created: Date,
    var lastMessage: String? = null,
    var lastMessageRead: Boolean = false,
    var lastMessageReceivedAt: Date? = null,
    var type: Message.MessageType? = null,
    val avatarLink: String? = null,
): Parcelable, Comparable<RoomDto> {
    companion object {
        /**
         * Android finds the static CREATOR field by name to rebuild instances, so JvmField exposes
         * it as a plain static field instead of a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RoomDto> = ParcelCreator()
    }

    class ParcelCreator: Parcelable.Creator<RoomDto> {
        override fun createFromParcel(parcel: Parcel): RoomDto {
            // Reads values in exactly the order writeToParcel wrote them. Enums come back from
            // their names through valueOf, which throws if the name is unknown.
            return RoomDto (
                roomId = parcel.readLong(),
                userId = parcel.readLong(),
                gender = Gender.valueOf(parcel.readString()!!),
                nickname = parcel.readString()!!,
                otherFcmToken = parcel.readString(),
                otherClientType = parcel.readString()!!,
                master = parcel.readInt() != 0,
                allow = parcel.readInt() != 0,
                created = parcel.readSerializable() as Date,
                lastMessage = parcel.readString(),
                lastMessageRead = parcel.readInt() != 0,
                lastMessageReceivedAt = parcel.readSerializable() as Date?,
                type = if (parcel.readInt() != 0) Message.MessageType.valueOf(parcel.readString()!!) else null,
                avatarLink = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<RoomDto?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Within a group, other is compared to this, so a newer lastMessageReceivedAt sorts first. The
     * !! throws if either room in a same-group comparison has a null timestamp. Example: two
     * allowed rooms stamped 10:00 and 11:00 put the 11:00 room first.
     */
    override fun compareTo(other: RoomDto): Int {
        return if (this.allow && other.allow) {
            //둘다 true일때
            return other.lastMessageReceivedAt!!.compareTo(lastMessageReceivedAt!!)
        } else if (this.allow) {
            //내가 true일때
            -1
        } else if (other.allow) {
            //상대가 true일때
            1
        } else if (this.master && other.master) {
            //둘다 false 그리고 둘다 방장
            return other.lastMessageReceivedAt!!.compareTo(lastMessageReceivedAt!!)
        } else if (this.master) {
            //내가 방장
            1
        } else if (other.master) {
            //상대가 방장
            -1
        } else {
            //둘다 방장 아님일때
            return other.lastMessageReceivedAt!!.compareTo(lastMessageReceivedAt!!)
        }
    }

    fun isAvailable(): Boolean { //채팅가능
        return this.allow
    }

    /**
     * True only when the room is not yet allowed and this user is master.
     */
    fun isWaitingMyAcceptance(): Boolean { //내가 허락해야함.
        return if(this.allow) false
        else this.master;
    }

    fun isAcceptanceRequesting(): Boolean { //요청한 상태
        return !this.allow && !this.master
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality and hashCode use roomId alone, so rooms with different message state still match in
     * sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RoomDto

        if (roomId != other.roomId) return false

        return true
    }

    override fun hashCode(): Int {
        return roomId.hashCode()
    }

    override fun toString(): String {
        return "RoomDto(roomId=$roomId, userId=$userId, gender=$gender, nickname=$nickname, otherFcmToken=$otherFcmToken, otherClientType=$otherClientType, master=$master, allow=$allow, created=$created, lastMessage=$lastMessage, lastMessageRead=$lastMessageRead, lastMessageReceivedAt=$lastMessageReceivedAt, type=$type, avatarLink=$avatarLink)"
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeLong(roomId)
        parcel.writeLong(userId)
        parcel.writeString(gender.name)
        parcel.writeString(nickname)
        parcel.writeString(otherFcmToken)
        parcel.writeString(otherClientType)
        parcel.writeInt(if(master) 1 else 0)
        parcel.writeInt(if(allow) 1 else 0)
        parcel.writeSerializable(created)
        parcel.writeString(lastMessage)
        parcel.writeInt(if(lastMessageRead) 1 else 0)
        parcel.writeSerializable(lastMessageReceivedAt)

        type?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name) //type
        } ?: run {
            parcel.writeInt(0)
        }
        // avatarLink is written last, so it must stay the final read in createFromParcel.
        parcel.writeString(avatarLink)
    }
}
