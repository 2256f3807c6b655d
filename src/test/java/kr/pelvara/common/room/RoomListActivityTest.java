/*
 * Drives RoomListActivity under Robolectric against the shared test chat server, with other users
 * made as OtherUser who ask me for rooms. open waits until the adapter holds the expected count
 * and no dialog is showing, and row waits until the RecyclerView has bound a holder at that
 * position, because loading is asynchronous. Tests check the list's sections and last messages,
 * opening a room, and selection through the action mode with leave, block and select-all. They
 * also check that a room the server dropped is pruned from the list. Teardown waits briefly, then
 * pauses, stops and destroys the activity before removing my rooms from the server.
 */
package kr.pelvara.common.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomAllowEvent;
import kr.pelvara.common.bus.event.RoomMessageReadEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.entity.message.RoomMessageCache;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class RoomListActivityTest {
    private ChatServer server;
    private ChatServer.User me;
    private ActivityController<RoomListActivity> controller;
    /**
     * The activity under test; tests read its adapter, actionMode and selectedRooms fields
     * directly.
     */
    private RoomListActivity list;

    @Before
    public void setUp() {
        server = TestServer.get();
        me = Taps.signedIn();
        // With my old rooms gone, the count passed to open matches only the rooms this test makes.
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
    }

    @After
    public void tearDown() {
        // Reloads still under way end here, not in the next test's database; pausing ends the
        // push subscription.
        long settled = System.currentTimeMillis() + 300;
        // Polls until 300 ms have passed since the line above.
        TestServer.await(() -> System.currentTimeMillis() > settled);
        // Takes the activity down through pause and stop, not destroy alone, in the order the
        // lifecycle runs.
        if (controller != null) controller.pause().stop().destroy();
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
    }

    /** A friend who asked me for a room; its id. */
    private long roomFrom(OtherUser friend) {
        friend.call("POST", "api/v1/rooms", "otherUserId=" + me.ranchatUserId);
        // The room just made is the server's last room.
        return server.rooms.get(server.rooms.size() - 1).roomId;
    }

    private void open(int rooms) {
        controller = Robolectric.buildActivity(RoomListActivity.class).setup();
        list = controller.get();
        // Opening loads twice (create and resume), each under a progress dialog until it is in.
        shadowOf(Looper.getMainLooper()).idle();
        // The count alone is not enough: it can already match while a load's progress dialog is
        // still up.
        TestServer.await(() -> list.adapter.getItemCount() == rooms && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private View row(int position) {
        RecyclerView rows = list.findViewById(R.id.listViewRoom);
        // A holder exists only once the row is laid out and bound, so after this wait the second
        // lookup is not null.
        TestServer.await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void confirm(int menuItem) {
        // Runs the action-mode menu item as if it were tapped; the latest dialog's positive button
        // then confirms it.
        list.actionMode.getMenu().performIdentifierAction(menuItem, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsRoomsInSectionsWithLastMessageAndReloadsOnAChatPush() {
        OtherUser asker = new OtherUser("asker-" + System.nanoTime());
        OtherUser asked = new OtherUser("asked-" + System.nanoTime());
        OtherUser friend = new OtherUser("friend-" + System.nanoTime());
        // The asker's room waits for my acceptance.
        roomFrom(asker);
        ChattingApiProvider.getChattingApi().createRoom(asked.id).blockingFirst();
        long friendRoom = roomFrom(friend);
        // Marks the friend's room allowed directly on the server, which makes it a friend room.
        server.rooms.get(server.rooms.size() - 1).allow = true;
        open(3);

        assertEquals(server.userById(friend.id).nickname, text(0, R.id.textViewNickname));
        assertEquals("Friends", text(0, R.id.textViewSector));
        assertEquals("Requests to me", text(1, R.id.textViewSector));
        assertEquals("Requests I sent", text(2, R.id.textViewSector));
        assertEquals(server.userById(asked.id).nickname, text(2, R.id.textViewNickname));
        // A new friend room shows a system message as its last message, and that message is kept
        // in the cache.
        assertEquals("A new friend room was made.", text(0, R.id.textViewContent));
        assertNotNull(RoomMessageCache.INSTANCE.getSystemMessage(friendRoom));

        friend.json("POST", "api/v3/text-message/send", "{\"fcmOtherToken\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"message\":\"hello friend\",\"roomId\":" + friendRoom + "}");
        // The friend's text reaches the app as a push through the listener service.
        TestServer.deliverPushes(Robolectric.setupService(RanchatFcmListenerService.class));

        // The chat push reloads the list: row 0 shows the new text and an unread mark.
        TestServer.await(() -> "hello friend".equals(text(0, R.id.textViewContent)));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageViewUnreadMark).getVisibility());
    }

    @Test
    public void tappingARoomOpensItAndMarksItRead() {
        long roomId = roomFrom(new OtherUser("tap-" + System.nanoTime()));
        // An unread message in the room's cache, so the tap has something to mark read.
        RoomMessageCache.INSTANCE.insertMessage(roomId, new Message("unread", Message.MessageType.OTHER_TEXT, null, new Date(), false, false, false, null, 0L, null));
        open(1);
        List<RoomMessageReadEvent> events = new ArrayList<>();
        // Subscribed after open; the test takes the first event recorded as the one the tap
        // posted.
        EventBus.getInstance().observe(RoomMessageReadEvent.class).subscribe(events::add);

        row(0).performClick();

        Intent started = shadowOf(list).getNextStartedActivity();
        // The tap starts RoomActivity with the room in the key.room.dto extra.
        assertEquals(RoomActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(roomId, ((RoomDto) started.getParcelableExtra("key.room.dto")).getRoomId());
        // The tap marks the cached message read, posts an event saying nothing is unread, and
        // hides the row's unread mark.
        assertTrue(RoomMessageCache.INSTANCE.getLastMessage(roomId).isRead());
        assertFalse(events.get(0).getHasUnReadMessage());
        assertEquals(View.GONE, row(0).findViewById(R.id.imageViewUnreadMark).getVisibility());
    }

    @Test
    public void leavesTheSelectedRoomsAndDeletesTheirMessages() {
        long first = roomFrom(new OtherUser("leave1-" + System.nanoTime()));
        long second = roomFrom(new OtherUser("leave2-" + System.nanoTime()));
        open(2);

        // A long click starts the action mode with row 0 selected, and a plain click adds row 1,
        // giving the title "2 Selected".
        row(0).performLongClick();
        row(1).performClick();
        assertEquals("2 Selected", list.actionMode.getTitle().toString());
        confirm(R.id.action_room_delete);

        // Leaving ends the action mode and empties the list.
        TestServer.await(() -> list.actionMode == null && list.adapter.getItemCount() == 0);
        assertTrue(server.rooms.stream().noneMatch(room -> room.roomId == first || room.roomId == second));
        // The cache no longer holds messages for a room that was left.
        assertNull(RoomMessageCache.INSTANCE.getLastMessage(first));
    }

    @Test
    public void blocksThePartnersOfTheSelectedRooms() {
        OtherUser partner = new OtherUser("block-" + System.nanoTime());
        roomFrom(partner);
        open(1);

        row(0).performLongClick();
        // Blocks the partner of the only room, which is selected by the long click.
        confirm(R.id.action_room_block);

        TestServer.await(() -> list.adapter.getItemCount() == 0);
        // The server's block list for me holds the partner, and the partner's room leaves the
        // list.
        assertTrue(server.blocked.get(me.ranchatUserId).contains(partner.id));
    }

    @Test
    public void selectingAllThenNoneEndsTheSelection() {
        roomFrom(new OtherUser("all1-" + System.nanoTime()));
        roomFrom(new OtherUser("all2-" + System.nanoTime()));
        open(2);

        row(0).performLongClick();
        // With one of two rooms selected, select all selects both.
        list.actionMode.getMenu().performIdentifierAction(R.id.action_room_select_all, 0);
        assertEquals(2, list.selectedRooms.size());
        // A second select all clears the selection, which ends the action mode and sets actionMode
        // to null.
        list.actionMode.getMenu().performIdentifierAction(R.id.action_room_select_all, 0);

        assertNull(list.actionMode);
        assertTrue(list.selectedRooms.isEmpty());
    }

    @Test
    public void aRoomTheServerNoLongerReturnsIsPrunedWithANotice() {
        OtherUser partner = new OtherUser("gone-" + System.nanoTime());
        long roomId = roomFrom(partner);
        open(1);

        // The partner deletes the room on the server while the list still shows it.
        partner.call("DELETE", "api/v1/rooms?roomId=" + roomId, null);
        // A RoomAllowEvent makes the list reload, and the reload no longer finds the room.
        EventBus.getInstance().post(new RoomAllowEvent(roomId));

        TestServer.await(() -> list.adapter.getItemCount() == 0 && list.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        // The snackbar counts the rooms that were pruned.
        assertEquals("1 rooms were removed.", ((TextView) list.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }
}
