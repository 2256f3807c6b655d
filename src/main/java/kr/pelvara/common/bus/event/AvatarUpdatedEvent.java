package kr.pelvara.common.bus.event;

import d.e.b.f_2;

/**
 * Event carrying a non-null link; equality and hash depend only on that link.
 */
public final class AvatarUpdatedEvent {
    private final String link;

    public final String getLink() {
        return link;
    }

    public AvatarUpdatedEvent(String link) {
        // Rejects a null link at construction, so getLink never returns null.
        f_2.b(link, "link");
        this.link = link;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AvatarUpdatedEvent) {
                AvatarUpdatedEvent other = (AvatarUpdatedEvent)obj;
                if (f_2.a((Object) this.link, (Object) other.link)) {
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
