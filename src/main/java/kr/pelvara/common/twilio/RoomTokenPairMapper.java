package kr.pelvara.common.twilio;

import io.reactivex.functions.Function;

import kr.pelvara.common.extensions.Pair2;

/**
 * Map step pairing the fixed room with each token emitted, first the room then the token.
 */
final class RoomTokenPairMapper<T, R> implements Function<T, R> {
    final TwilioRoomDto roomDto;


    RoomTokenPairMapper(TwilioRoomDto roomDto) {
        this.roomDto = roomDto;
    }


    public final Pair2<TwilioRoomDto, TwilioAccessTokenDto> toRoomTokenPair(TwilioAccessTokenDto tokenDto) {
        // The order matters: the dialog reads getLeft as the room and getRight as the token.
        return Pair2.Companion.of(roomDto, tokenDto);
    }

    @Override
    public Object apply(Object tokenDto) {
        return toRoomTokenPair((TwilioAccessTokenDto) tokenDto);
    }
}
