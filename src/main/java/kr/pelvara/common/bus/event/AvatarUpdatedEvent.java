/*
 * Immutable event that carries a link string. Two events are equal when their links are equal, and
 * hashCode is the link's own hash.
 */
package kr.pelvara.common.bus.event;

import kotlin.jvm.internal.Intrinsics;

public final class AvatarUpdatedEvent {
    private final String link;

    public final String getLink() {
        return link;
    }

    public AvatarUpdatedEvent(String link) {
        // A null link throws here, so link is never null after construction and the null branch in
        // hashCode never returns 0 in practice.
        Intrinsics.checkParameterIsNotNull(link, "link");
        this.link = link;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AvatarUpdatedEvent) {
                AvatarUpdatedEvent other = (AvatarUpdatedEvent)obj;
                if (Intrinsics.areEqual(this.link, other.link)) {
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
        return "AvatarUpdatedEvent(link=" + this.link + ")";
    }

    @Override
    public int hashCode() {
        String value = this.link;
        return value != null ? value.hashCode() : 0;
    }
}
