/*
 * Handles the delete confirmation. For each selected room it calls the chat API's deleteRoom with
 * that room's id, and DeleteRoomCallback runs as each call completes. The calls are folded into
 * one Completable with plus and passed to processNoAlert. ActionModeFinisher is passed along to
 * finish the action mode.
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

final class DeleteClickListener implements DialogInterface.OnClickListener {

    final ActionModeCallback actionModeCallback;
    /**
     * The action mode that ActionModeFinisher finishes.
     */
    final ActionMode mode;

    DeleteClickListener(ActionModeCallback actionModeCallback, ActionMode mode) {
        this.actionModeCallback = actionModeCallback;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List<Completable> completables = new ArrayList<>();
        for (RoomDto dto : actionModeCallback.listener.adapter.roomListActivity.selectedRooms) {
            completables.add(ChattingApiProvider.getChattingApi().deleteRoom(dto.getRoomId())
                    .doOnComplete(new DeleteRoomCallback(dto, this)));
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
        ProcessExtensionsKt.processNoAlert$default(andThenCompletable, actionModeCallback.listener.adapter.roomListActivity, new ActionModeFinisher(this), null, 4, null);
    }
}
