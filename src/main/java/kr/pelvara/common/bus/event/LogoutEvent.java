/*
 * Marker type with no fields; equality falls back to object identity.
 */
package kr.pelvara.common.bus.event;

public final class LogoutEvent {
}
