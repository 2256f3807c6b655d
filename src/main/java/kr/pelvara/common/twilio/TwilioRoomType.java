/*
 * Room kinds for createTwilioRoom; this dialog only requests FACETALK.
 */
package kr.pelvara.common.twilio;

public enum  TwilioRoomType {
    FACETALK,
    VOICETALK;
}
