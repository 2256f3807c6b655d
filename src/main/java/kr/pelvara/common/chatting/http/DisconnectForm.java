package kr.pelvara.common.chatting.http;

/**
 * Request body for the disconnect call; it identifies the other side of the chat by its token and
 * client type.
 */
public final class DisconnectForm {
    private final String otherToken;
    private final String otherClientType;

    public DisconnectForm(final String pOtherToken, final String pOtherClientType) {
        otherToken = pOtherToken;
        otherClientType = pOtherClientType;
    }

    public final String getOtherClientType() {
        return otherClientType;
    }

    public final String getOtherToken() {
        return otherToken;
    }
}
