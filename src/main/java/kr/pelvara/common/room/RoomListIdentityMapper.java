/*
 * Returns the room list unchanged; flatMapIterable then emits each RoomDto from the getRooms
 * response on its own.
 */
package kr.pelvara.common.room;

import io.reactivex.functions.Function;

import java.util.List;

final class RoomListIdentityMapper<T, R> implements Function {

    public static final RoomListIdentityMapper INSTANCE = new RoomListIdentityMapper<Object, Object>();

    public final List<RoomDto> identity(List<RoomDto> roomDtos) {
        return roomDtos;
    }

    @Override
    public Object apply(Object o) {
        return identity((List<RoomDto>) o);
    }
}
