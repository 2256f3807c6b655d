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

    /**
     * roomId is a boxed Long, so an implementation has to allow for null.
     */
    boolean isRoomClosed(Long roomId);

    void onConnectStart();

    void onConnectEnd();

    void onReconnect();

    void onDisconnect();

    void onChattingEvent(ChattingActivity.ChattingState state);

    Function0<Unit> getLoginAction();

    void onRefresh();

    /**
     * Suffixed names keep these apart from the lifecycle onPause and onResume methods.
     */
    void onPause2();

    void onResume2();
}
