/*
 * Empty marker type; its class alone distinguishes it from other objects.
 */
package kr.pelvara.common.bus.event;

public final class MediaTrackEvent {
}
