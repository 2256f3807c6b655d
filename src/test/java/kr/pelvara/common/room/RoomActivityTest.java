/*
 * Drives RoomActivity under Robolectric against the shared test chat server from TestServer, with
 * the signed-in user as me and a new OtherUser in each test as partner. Each test makes a room, by
 * me or by the partner, and fetches it through the chatting API. It then starts the activity with
 * the room as the "key.room.dto" extra and checks the message list, RoomMessageCache, the pushes
 * queued for the partner, or views. Pushes to my token reach the app only when deliverPushes runs
 * them through RanchatFcmListenerService, so tests that wait on incoming pushes deliver them
 * inside the wait. Setup and teardown remove every room that has me, so each test starts with
 * none.
 */
package kr.pelvara.common.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.Taps;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomAllowEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.message.RoomMessageCache;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    private ChatServer server;
    private ChatServer.User me;
    private OtherUser partner;
    /**
     * Set by open(); partnerGot reads its room id, so it must run after open.
     */
    private RoomDto room;
    /**
     * Kept so tearDown can destroy the activity; a test that destroys it itself sets this to null
     * first.
     */
    private ActivityController<RoomActivity> controller;

    @Before
    public void setUp() {
        server = TestServer.get();
        me = Taps.signedIn();
        // Rooms left by earlier tests would change which room getRooms returns first in open().
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
        // The nanoTime suffix gives each test a partner id no earlier test used.
        partner = new OtherUser("room-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        // Null when no activity was opened or the test already destroyed it.
        if (controller != null) controller.destroy();
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
        // Takes the pushes still queued for my token, so the next test does not deliver them.
        server.takePushes(FirebaseInstanceId.getInstance().getToken());
    }

    /** Opens a room with the partner, made by the one who asked, as the room list hands it over. */
    private RoomActivity open(boolean partnerAsked) {
        if (partnerAsked) partner.call("POST", "api/v1/rooms", "otherUserId=" + me.ranchatUserId);
        else ChattingApiProvider.getChattingApi().createRoom(partner.id).blockingFirst();
        return open();
    }

    private RoomActivity open() {
        // Takes the first room the API returns; because setUp removed my other rooms, this is the
        // room just made.
        room = ChattingApiProvider.getChattingApi().getRooms().blockingFirst().get(0);
        // The same extra the room list puts on the intent it starts, so the activity is opened as
        // the list would open it.
        Intent intent = new Intent().putExtra("key.room.dto", room);
        // setup() takes the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        return controller.get();
    }

    private static List<Message> messages(RoomActivity activity) {
        // Reads the adapter's items rather than visible rows, so messages count even if the list
        // has not laid them out.
        return ((MessageAdapter) ((ListView) activity.findViewById(R.id.listViewChat)).getAdapter()).getItems();
    }

    private void deliverPushes() {
        // Hands the pushes queued for my token to an FCM listener service, as the device would
        // receive them.
        TestServer.deliverPushes(Robolectric.setupService(RanchatFcmListenerService.class));
    }

    private boolean partnerGot(String type) {
        // True only for a push to the partner's token whose type matches and whose roomId string
        // equals this room's id. The pushes are taken, so each call sees only those queued since
        // the last call.
        return server.takePushes(partner.token).stream().anyMatch(push -> type.equals(push.get("type")) && String.valueOf(room.getRoomId()).equals(push.get("roomId")));
    }

    @Test
    public void showsTheCachedHistoryPagingBack() {
        partner.call("POST", "api/v1/rooms", "otherUserId=" + me.ranchatUserId);
        // The room id is read from the server's last room so the cache can be filled before open()
        // fetches the room.
        long roomId = server.rooms.get(server.rooms.size() - 1).roomId;
        // Forty-five texts from the other side with times 1 s to 45 s, so m1 is the oldest and m45
        // the newest.
        for (int i = 1; i <= 45; i++) RoomMessageCache.INSTANCE.insertMessage(roomId, new Message("m" + i, Message.MessageType.OTHER_TEXT, null, new Date(i * 1000L), false, true, false, null, 0L, null));

        RoomActivity activity = open();

        // All 45 must show with the oldest at index 0, so the activity has to bring in every
        // cached message.
        TestServer.await(() -> messages(activity).size() == 45);
        assertEquals("m1", messages(activity).get(0).getContent());
        assertEquals("m45", messages(activity).get(44).getContent());
    }

    @Test
    public void showsADisconnectInTheHistory() {
        partner.call("POST", "api/v1/rooms", "otherUserId=" + me.ranchatUserId);
        long roomId = server.rooms.get(server.rooms.size() - 1).roomId;
        // A DISCONNECT entry has no content, yet it must still appear in the list.
        RoomMessageCache.INSTANCE.insertMessage(roomId, new Message(null, Message.MessageType.DISCONNECT, null, new Date(1000L), false, true, false, null, 0L, null));

        RoomActivity activity = open();

        TestServer.await(() -> messages(activity).stream().anyMatch(message -> message.getType() == Message.MessageType.DISCONNECT));
    }

    @Test
    public void sendsTextWithTheRoomIdStoresItAndShowsTheReadMark() {
        // AppSettings.getOtherToken must return this value again once the room is closed, which is
        // checked at the end.
        AppSettings.setFallbackOtherToken("random-chat-partner");
        RoomActivity activity = open(false);
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("hi room");
        activity.findViewById(R.id.buttonSend).performClick();

        // Right after the click, the sent message is the last item in the list; isDelivered turns
        // true once the server answers.
        Message sent = messages(activity).get(messages(activity).size() - 1);
        TestServer.await(sent::isDelivered);
        assertTrue(partnerGot("MESSAGE"));
        // The sent text is stored in the cache under this room's id.
        assertEquals("hi room", RoomMessageCache.INSTANCE.getLastMessage(room.getRoomId()).getMessage());

        // The partner reads the room. My message is marked read only after deliverPushes hands the
        // resulting push to the app, so delivery runs inside the wait.
        partner.call("POST", "api/v1/read-message", "otherUserId=" + me.ranchatUserId + "&roomId=" + room.getRoomId());
        TestServer.await(() -> {
            deliverPushes();
            return sent.getRead();
        });
        // Destroyed here so the test can check what closing the room does to AppSettings.
        controller.destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        // Closing the room restores the fallback token and clears the current room id.
        assertEquals("random-chat-partner", AppSettings.getOtherToken());
        assertNull(AppSettings.getCurrentRoomId());
        // Reset so the fallback does not carry over into other tests.
        AppSettings.setFallbackOtherToken(null);
    }

    @Test
    public void receivesTheRoomsMessagesAndSendsReadMarks() {
        RoomActivity activity = open(true);
        // The partner asked for this room, so opening it alone sends a read mark to the partner.
        TestServer.await(() -> partnerGot("READ_MESSAGE"));

        // The partner sends a text to my FCM token in this room; the JSON body is built by hand.
        partner.json("POST", "api/v3/text-message/send", "{\"fcmOtherToken\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"message\":\"hello\",\"roomId\":" + room.getRoomId() + "}");
        deliverPushes();

        TestServer.await(() -> messages(activity).stream().anyMatch(message -> "hello".equals(message.getContent())));
        // A second read mark follows the received message.
        TestServer.await(() -> partnerGot("READ_MESSAGE"));
        // The received message is stored in the cache as read.
        assertTrue(RoomMessageCache.INSTANCE.getLastMessage(room.getRoomId()).isRead());
    }

    @Test
    public void acceptsARoomWaitingForMyAcceptance() {
        RoomActivity activity = open(true);
        View accept = activity.findViewById(R.id.buttonAllowRoom);
        // A room the partner asked for shows the accept button to me.
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();

        // The button hides once the server has accepted the room.
        TestServer.await(() -> accept.getVisibility() == View.GONE);
        // The server now marks the room with the partner as allowed.
        assertTrue(server.rooms.stream().anyMatch(room -> room.has(partner.id) && room.allow));
        assertTrue(partnerGot("ROOM_ALLOW"));
    }

    @Test
    public void theFriendAcceptingPostsRoomAllow() {
        RoomActivity activity = open(false);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAllowRoom).getVisibility());
        List<RoomAllowEvent> events = new ArrayList<>();
        // Subscribed before the partner accepts, so the event posted when the push is delivered is
        // caught.
        EventBus.getInstance().observe(RoomAllowEvent.class).subscribe(events::add);

        partner.call("PUT", "api/v1/rooms/allow", "roomId=" + room.getRoomId());
        deliverPushes();

        TestServer.await(() -> !events.isEmpty());
        // getRoomId on the event returns a Long, so the room id is boxed before the equals
        // comparison.
        assertEquals(Long.valueOf(room.getRoomId()), events.get(0).getRoomId());
    }

    @Test
    public void sendsAPhotoFromTheAttachPanelWithTheRoomId() throws IOException {
        // Camera and storage permissions are granted first, so taking the photo is not stopped by
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoomActivity activity = open(false);
        Taps.attach(activity, R.id.layoutTakePhotoCapture);
        Taps.capture(activity);
        Taps.handBack(activity, Taps.started(activity));

        // The message is stored in the room when the server's answer comes, after its push went out.
        TestServer.await(() -> RoomMessageCache.INSTANCE.getLastMessage(room.getRoomId()) != null);
        assertTrue(partnerGot("IMAGE_MESSAGE"));
        // The stored message is my own image.
        assertEquals(Message.MessageType.ME_IMAGE, RoomMessageCache.INSTANCE.getLastMessage(room.getRoomId()).getType());
    }

    @Test
    public void typingIsSentWithTheRoomIdAndTheirsShows() {
        RoomActivity activity = open(false);
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("typ");
        // Typing text, without sending it, pushes TYPING to the partner.
        TestServer.await(() -> partnerGot("TYPING"));

        // The partner reports typing to my token in this room.
        partner.call("POST", "api/v2/typing", "fcmOtherToken=" + FirebaseInstanceId.getInstance().getToken() + "&roomId=" + room.getRoomId());
        TestServer.await(() -> {
            deliverPushes();
            // Once the push is delivered, the partner's typing shows as exactly one footer on the
            // chat list.
            return ((ListView) activity.findViewById(R.id.listViewChat)).getFooterViewsCount() == 1;
        });
    }
}
