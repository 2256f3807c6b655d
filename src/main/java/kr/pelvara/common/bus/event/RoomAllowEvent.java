/*
 * Immutable event holding a nullable Long room id. Equality uses Intrinsics.areEqual, so two
 * events whose ids are both null are equal, and a null id hashes to 0.
 */
package kr.pelvara.common.bus.event;

import kotlin.jvm.internal.Intrinsics;

public final class RoomAllowEvent {

    private final Long roomId;

    public final Long getRoomId() {
        return this.roomId;
    }

    /**
     * No null check, so roomId may be null; equals and hashCode both handle that case.
     */
    public RoomAllowEvent(Long roomId) {
        this.roomId = roomId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof RoomAllowEvent) {
                RoomAllowEvent other = (RoomAllowEvent)obj;
                if (Intrinsics.areEqual(this.roomId, other.roomId)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        return "RoomAllowEvent(roomId=" + this.roomId + ")";
    }

    @Override
    public int hashCode() {
        Long value = this.roomId;
        return value != null ? value.hashCode() : 0;
    }
}
