/*
 * Declares the callbacks a chat screen implements: receive a message or connect data, check
 * whether a room id is the open room, and drive its input, typing indicator, message list, attach
 * view and keyboard.
 */
package kr.pelvara.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;

/**
 * @brief 채팅 관련 옵저버 클래스
 */
public interface ChattingListener {

    void onMessage(Message message);

    void onFcmConnect(ConnectFcmDto dto);

    boolean isCurrentRoom(Long roomId);

    void clearInput();

    void hideTypingIndicator();

    void showTypingIndicator();

    void clearMessages();

    void onChattingEvent(ChattingActivity.ChattingState state);

    Function0<Unit> getRefreshAction();

    void collapseAttachView();

    void showKeyboard();

    void markMessagesRead();
}
