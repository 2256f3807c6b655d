/*
 * Immutable request body for the disconnect call, holding the other side's token and client type,
 * each set once in the constructor.
 */
package kr.pelvara.common.chatting.http;

public final class DisconnectForm {
    private final String otherToken;
    private final String otherClientType;

    public DisconnectForm(final String otherToken, final String otherClientType) {
        this.otherToken = otherToken;
        this.otherClientType = otherClientType;
    }

    public final String getOtherClientType() {
        return otherClientType;
    }

    public final String getOtherToken() {
        return otherToken;
    }
}
