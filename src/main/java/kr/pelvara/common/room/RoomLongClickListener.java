/*
 * Starts room selection on a long press: it raises the action bar, starts an action mode driven by
 * ActionModeCallback and stores that mode on the activity.
 */
package kr.pelvara.common.room;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import kr.pelvara.common.extensions.ViewUtils;

final class RoomLongClickListener implements View.OnLongClickListener {

    final RoomListActivity.RoomAdapter adapter;
    final RoomDto dto;

    RoomLongClickListener(RoomListActivity.RoomAdapter adapter, RoomDto dto) {
        this.adapter = adapter;
        this.dto = dto;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (adapter.roomListActivity.actionMode != null) {
            // While a mode is already active, a long press starts nothing new; row taps toggle
            // selection instead.
            return false;
        }
        final ActionBar actionBar = adapter.roomListActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation((int) ViewUtils.dpToPx(4));
        }

        // ActionModeCallback selects this listener's room while the mode is being created.
        adapter.roomListActivity.actionMode = adapter.roomListActivity.startActionMode(new ActionModeCallback(this));
        view.setSelected(true);
        return true;
    }
}
