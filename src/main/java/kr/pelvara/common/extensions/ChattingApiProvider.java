/*
 * Exposes the chatting server API held by RetrofitManager's singleton through a static getter.
 */
package kr.pelvara.common.extensions;

import kr.pelvara.common.chatting.http.ChatApi;

import kr.pelvara.common.http.RetrofitManager;

public final class ChattingApiProvider {
    public static final ChatApi getChattingApi() {
        return RetrofitManager.INSTANCE.getChattingServerApi();
    }
}
