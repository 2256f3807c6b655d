/*
 * Runs after one room's deleteRoom call completes: it reloads the room list and deletes that
 * room's cached messages. Deleting three rooms runs it three times, once per room.
 */
package kr.pelvara.common.room;

import io.reactivex.functions.Action;

import kr.pelvara.common.entity.message.RoomMessageCache;

final class DeleteRoomCallback implements Action {

    private final RoomDto dto;
    private final DeleteClickListener deleteClickListener;

    DeleteRoomCallback(RoomDto dto, DeleteClickListener deleteClickListener) {
        this.dto = dto;
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public final void run() {
        deleteClickListener.actionModeCallback.listener.adapter.roomListActivity.onRefresh();
        RoomMessageCache.INSTANCE.deleteMessagesInRoom(dto.getRoomId());
    }
}
