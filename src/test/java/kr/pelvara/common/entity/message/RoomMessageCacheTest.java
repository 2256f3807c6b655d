/*
 * Tests RoomMessageCache against the app database: inserting messages per room with their media,
 * reading the newest or the system message, updating, paging backwards, and deleting one room or
 * every room not listed. Each test uses room ids no other test in the class uses, so the rows of
 * the shared INSTANCE cannot mix between assertions.
 */
package kr.pelvara.common.entity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.photo.MediaEntity;

@RunWith(RobolectricTestRunner.class)
public class RoomMessageCacheTest {
    private final RoomMessageCache cache = RoomMessageCache.INSTANCE;

    /**
     * Builds a message from just its text, type and send time in epoch milliseconds; the flags are
     * false and the other fields null or zero.
     */
    private static Message message(String text, Message.MessageType type, long sentAt) {
        return new Message(text, type, null, new Date(sentAt), false, false, false, null, 0L, null);
    }

    @After
    public void tearDown() {
        // One test sets the current room to 6; clearing it keeps later tests from writing into
        // that room.
        AppSettings.setCurrentRoomId(null);
    }

    @Test
    public void storesMessagesWithTheirMediaAndGivesTheNewest() {
        Message image = new Message(null, Message.MessageType.ME_IMAGE,
                new MediaEntity(null, "/a.jpg", "/a_thumb.jpg", null, null, null, null, MediaEntity.MediaType.IMAGE, 40, 30),
                new Date(2000), false, false, false, null, 0L, null);
        // Room 1 gets text at 1000 and an image at 2000; room 2's message at 3000 is newer but
        // must not count for room 1.
        cache.insertMessage(1L, message("first", Message.MessageType.OTHER_TEXT, 1000));
        cache.insertMessage(1L, image);
        cache.insertMessage(2L, message("elsewhere", Message.MessageType.OTHER_TEXT, 3000));

        RoomMessage last = cache.getLastMessage(1L);
        // The image is the newest of room 1, so getLastMessage picks by time within the room only.
        assertEquals(Message.MessageType.ME_IMAGE, last.getType());
        assertEquals("/a.jpg", last.getMedia().getPath());
        assertEquals("/a_thumb.jpg", last.getMedia().getThumbPath());
        assertEquals(30, last.getMedia().getHeight());
        // An image message has no text, so its display text is the fixed label "Photo".
        assertEquals("Photo", last.getDisplayText());
    }

    @Test
    public void givesTheRoomsSystemMessage() {
        cache.insertMessage(3L, message("hello", Message.MessageType.OTHER_TEXT, 1000));
        // The system message is sent at 500, older than the text, yet is still returned, because
        // the lookup is by type, not time.
        cache.insertMessage(3L, message("room made", Message.MessageType.SYSTEM, 500));

        assertEquals("room made", cache.getSystemMessage(3L).getMessage());
        // Room 4 has no messages, so the result is null, not an exception.
        assertNull(cache.getSystemMessage(4L));
    }

    @Test
    public void updatesAMessage() {
        cache.insertMessage(5L, message("unread", Message.MessageType.OTHER_TEXT, 1000));
        RoomMessage stored = cache.getLastMessage(5L);
        // The change is made on the loaded row; updateMessage writes it back using that row's
        // identity.
        stored.setRead(true);

        cache.updateMessage(stored);

        assertTrue(cache.getLastMessage(5L).isRead());
    }

    @Test
    public void storesASentMessageUnderTheCurrentRoomOnly() {
        // No current room is set yet, so this message is expected to be dropped; the count of 1
        // below proves it.
        cache.insertCurrentRoomMessage(message("no room", Message.MessageType.ME_TEXT, 1000));
        AppSettings.setCurrentRoomId(6L);
        cache.insertCurrentRoomMessage(message("in room", Message.MessageType.ME_TEXT, 2000));

        assertEquals("in room", cache.getLastMessage(6L).getMessage());
        assertEquals(1, cache.getLatestMessages(6L, 10).size());
    }

    @Test
    public void pagesBackFromAMessage() {
        // Stores m1 to m5 at 1000 to 5000 ms in room 7.
        for (int i = 1; i <= 5; i++) cache.insertMessage(7L, message("m" + i, Message.MessageType.OTHER_TEXT, i * 1000));

        // Newest first, limited to 2: m5 then m4.
        List<RoomMessage> latest = cache.getLatestMessages(7L, 2);
        assertEquals("m5", latest.get(0).getMessage());
        assertEquals("m4", latest.get(1).getMessage());
        // Paging from m4's id leaves m4 out and gives the next two older: m3, m2.
        List<RoomMessage> older = cache.getMessagesFromId(7L, latest.get(1).getId(), 2);
        assertEquals("m3", older.get(0).getMessage());
        assertEquals("m2", older.get(1).getMessage());
    }

    @Test
    public void prunesTheRoomsNotGivenAndCountsThem() throws InterruptedException {
        cache.insertMessage(10L, message("kept", Message.MessageType.OTHER_TEXT, 1000));
        cache.insertMessage(11L, message("gone", Message.MessageType.OTHER_TEXT, 1000));
        cache.insertMessage(11L, message("gone too", Message.MessageType.OTHER_TEXT, 2000));
        cache.insertMessage(12L, message("gone", Message.MessageType.OTHER_TEXT, 1000));

        // Rooms 10 and 13 are kept (13 has no rows); rooms 11 and 12 go, three messages in all, so
        // the result 2 counts rooms, not messages.
        assertEquals(2, cache.removeMessagesOfOtherRooms(java.util.Arrays.asList(10L, 13L)));

        // Polls up to 100 × 20 ms = 2 s, so the test still passes if the rows disappear only after
        // the call has returned.
        for (int i = 0; i < 100 && cache.getLastMessage(11L) != null; i++) Thread.sleep(20);
        assertNull(cache.getLastMessage(11L));
        assertNull(cache.getLastMessage(12L));
        assertEquals("kept", cache.getLastMessage(10L).getMessage());
    }

    @Test
    public void deletesTheMessagesOfOneRoom() {
        cache.insertMessage(8L, message("gone", Message.MessageType.OTHER_TEXT, 1000));
        cache.insertMessage(9L, message("kept", Message.MessageType.OTHER_TEXT, 1000));

        // Only room 8 is cleared; room 9 must keep its message.
        cache.deleteMessagesInRoom(8L);

        assertNull(cache.getLastMessage(8L));
        assertEquals("kept", cache.getLastMessage(9L).getMessage());
    }
}
