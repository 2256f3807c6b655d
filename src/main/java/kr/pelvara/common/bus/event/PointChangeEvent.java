/*
 * Immutable event holding one int point. Equality compares that int, and hashCode returns the
 * point itself, so a point of 120 hashes to 120.
 */
package kr.pelvara.common.bus.event;

public final class PointChangeEvent {
    private final int point;

    public final int getPoint() {
        return this.point;
    }

    public PointChangeEvent(int point) {
        this.point = point;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PointChangeEvent) {
                PointChangeEvent other = (PointChangeEvent)obj;
                if (this.point == other.point) {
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
        return "PointChangeEvent(point=" + this.point + ")";
    }

    @Override
    public int hashCode() {
        // The int serves as its own hash, so equal points always produce equal hashes.
        return this.point;
    }
}
