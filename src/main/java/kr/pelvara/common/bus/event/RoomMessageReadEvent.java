/*
 * Immutable event carrying one flag that says whether unread messages remain. Equality and hashing
 * use only that flag.
 */
package kr.pelvara.common.bus.event;

public final class RoomMessageReadEvent {
    private final boolean hasUnReadMessage;

    public final boolean getHasUnReadMessage() {
        return this.hasUnReadMessage;
    }

    public RoomMessageReadEvent(boolean hasUnReadMessage) {
        this.hasUnReadMessage = hasUnReadMessage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof RoomMessageReadEvent) {
                RoomMessageReadEvent other = (RoomMessageReadEvent)obj;
                if (this.hasUnReadMessage == other.hasUnReadMessage) {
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
        return "RoomMessageReadEvent(hasUnReadMessage=" + this.hasUnReadMessage + ")";
    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0.
        int value = this.hasUnReadMessage ? 1 : 0;
        // This line returns 1 for any nonzero value, so the final hash is 1 for true and 0 for
        // false, consistent with equals.
        return value != 0 ? 1 : value;
    }
}
