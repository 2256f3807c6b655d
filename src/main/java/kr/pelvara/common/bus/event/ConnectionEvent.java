/*
 * Field-less marker type; with equals inherited, instances compare by identity.
 */
package kr.pelvara.common.bus.event;

public final class ConnectionEvent {
}
