/*
 * Turns each created Twilio room into a token request whose result is paired with that room, for
 * use as the function of an RxJava flatMap.
 */
package kr.pelvara.common.twilio;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.extensions.Pair2;

/**
 * Implements the raw Function, so apply accepts any object and casts it; upstream must emit
 * TwilioRoomDto.
 */
final class RoomTokenFlatMapper<T, R> implements Function {
    final ChatApi chatApi;


    RoomTokenFlatMapper(ChatApi chatApi) {
        this.chatApi = chatApi;
    }


    // requests an access token for the created room and pairs it with the room
    public final Observable<Pair2<TwilioRoomDto, TwilioAccessTokenDto>> fetchRoomWithToken(final TwilioRoomDto roomDto) {
        return (Observable<Pair2<TwilioRoomDto, TwilioAccessTokenDto>>)chatApi.getTwilioAccessToken(roomDto.getName()).map((Function)(new RoomTokenPairMapper(roomDto)));
    }

    @Override
    public Object apply(Object roomDto) {
        return fetchRoomWithToken((TwilioRoomDto) roomDto);
    }
}
