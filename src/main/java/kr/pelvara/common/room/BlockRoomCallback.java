/*
 * Runs after one room's blockUser call completes: it reloads the room list and deletes that room's
 * cached messages. Blocking three rooms runs it three times, once per room.
 */
package kr.pelvara.common.room;

import io.reactivex.functions.Action;

import kr.pelvara.common.entity.message.RoomMessageCache;

final class BlockRoomCallback implements Action {

    private final RoomDto dto;
    private final BlockClickListener blockClickListener;

    BlockRoomCallback(RoomDto dto, BlockClickListener blockClickListener) {
        this.dto = dto;
        this.blockClickListener = blockClickListener;
    }

    @Override
    public final void run() {
        blockClickListener.actionModeCallback.listener.adapter.roomListActivity.onRefresh();
        RoomMessageCache.INSTANCE.deleteMessagesInRoom(dto.getRoomId());
    }
}
