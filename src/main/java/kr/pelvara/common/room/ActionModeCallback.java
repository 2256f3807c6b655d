/*
 * Drives the contextual action bar that opens on a long press over a room. The long-pressed room
 * becomes the first selection, and the menu offers delete, block and select all. Delete and block
 * ask for confirmation, then hand off to DeleteClickListener or BlockClickListener. Select all
 * switches between every room and none. All state lives on the RoomListActivity reached through
 * the long-click listener's adapter, and ending the mode resets it.
 */
package kr.pelvara.common.room;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import kr.pelvara.common.R;

public final class ActionModeCallback implements ActionMode.Callback {

    /**
     * Gives access to the long-pressed room and, through its adapter, to the activity's
     * selectedRooms and actionMode.
     */
    final RoomLongClickListener listener;

    ActionModeCallback(RoomLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_room_list, menu);
        // The mode is passed in directly because this runs inside startActionMode, before
        // RoomLongClickListener stores the returned mode on the activity.
        listener.adapter.toggleSelection(listener.dto, mode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Keeps select all in the overflow menu rather than on the bar itself.
        menu.findItem(R.id.action_room_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_room_delete) {
            new AlertDialog.Builder(listener.adapter.roomListActivity)
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.delete, new DeleteClickListener(this, mode))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        } else if (item.getItemId() == R.id.action_room_block) {
            new AlertDialog.Builder(listener.adapter.roomListActivity)
                    .setMessage(R.string.confirm_ban)
                    .setPositiveButton(R.string.block, new BlockClickListener(this, mode))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        } else if (item.getItemId() == R.id.action_room_select_all) {
            // Example with three rooms: when two are selected, the rest are added and the title
            // reads "3 Selected"; when all three are selected, the selection is cleared.
            if (listener.adapter.roomListActivity.selectedRooms.size() != listener.adapter.getRooms().size()) {
                listener.adapter.roomListActivity.selectedRooms.addAll(listener.adapter.getRooms());
            } else {
                // Clearing ends the mode, as toggleSelection does when the selection empties.
                listener.adapter.roomListActivity.selectedRooms.clear();
                mode.finish();
            }
            mode.setTitle(listener.adapter.roomListActivity.selectedRooms.size() + " Selected");
            listener.adapter.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field lets a new long press start a mode and lets row taps open rooms
        // again.
        listener.adapter.roomListActivity.actionMode = null;
        final ActionBar actionBar = listener.adapter.roomListActivity.getSupportActionBar();
        if (actionBar != null) {
            // Undoes the 4dp elevation that RoomLongClickListener set when the mode started.
            actionBar.setElevation(0.0F);
        }
        // Emptying the selection and redrawing returns every highlighted row to its white
        // background.
        listener.adapter.roomListActivity.selectedRooms.clear();
        listener.adapter.notifyDataSetChanged();
    }
}
