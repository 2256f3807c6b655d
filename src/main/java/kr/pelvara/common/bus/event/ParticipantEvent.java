/*
 * Stateless marker type; two instances are never equal unless they are the same object.
 */
package kr.pelvara.common.bus.event;

public final class ParticipantEvent {
}
