/*
 * Handles the block confirmation. For each selected room it calls the chat API's blockUser with
 * that room's user id, and BlockRoomCallback runs as each call completes. The calls are folded
 * into one Completable with plus and passed to processNoAlert. BlockActionModeFinisher is passed
 * along to finish the action mode.
 */
package kr.pelvara.common.room;

import android.content.DialogInterface;
import android.view.ActionMode;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ProcessExtensionsKt;

final class BlockClickListener implements DialogInterface.OnClickListener {

    final ActionModeCallback actionModeCallback;
    /**
     * The action mode that BlockActionModeFinisher finishes.
     */
    final ActionMode mode;

    BlockClickListener(ActionModeCallback actionModeCallback, ActionMode mode) {
        this.actionModeCallback = actionModeCallback;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List<Completable> completables = new ArrayList<>();
        for (RoomDto dto : actionModeCallback.listener.adapter.roomListActivity.selectedRooms) {
            completables.add(ChattingApiProvider.getChattingApi().blockUser(dto.getUserId())
                    .doOnComplete(new BlockRoomCallback(dto, this)));
        }
        Iterator<Completable> iterator = completables.iterator();
        if (!iterator.hasNext()) {
            // With no selected rooms there is nothing to fold, so the click throws instead of
            // calling the API.
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        }
        Completable andThenCompletable = iterator.next();
        while (iterator.hasNext()) {
            andThenCompletable = ProcessExtensionsKt.plus(andThenCompletable, iterator.next());
        }
        ProcessExtensionsKt.processNoAlert$default(andThenCompletable, actionModeCallback.listener.adapter.roomListActivity, new BlockActionModeFinisher(this), null, 4, null);
    }
}
