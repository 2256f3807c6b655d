package kr.pelvara.common.room;

import b.b.d.a_2;

import kr.pelvara.common.entity.message.RoomMessageCache;

/**
 * Runs after a block succeeds: reloads the list and clears the room's cached messages, the same
 * steps as a leave.
 */
final class BlockRoomCallback implements a_2 {

    private final RoomDto dto;
    private final BlockClickListener blockClickListener;

    BlockRoomCallback(RoomDto dto, BlockClickListener blockClickListener) {
        this.dto = dto;
        this.blockClickListener = blockClickListener;
    }

    @Override
    public final void a() {
        blockClickListener.actionModeCallback.listener.adapter.roomListActivity.onRefresh();
        RoomMessageCache.INSTANCE.deleteMessagesInRoom(dto.getRoomId());
    }
}
