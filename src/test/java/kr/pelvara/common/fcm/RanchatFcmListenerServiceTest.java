/*
 * Tests that the push service turns incoming data maps into typed payloads and routes them to
 * local broadcasts named after the push type, to the event bus, to the room message cache and to
 * toasts. setUp registers one local receiver for every FcmType name plus "UNKNOWN" and subscribes
 * to the bus, so each test reads what was delivered from the two lists. tearDown disposes that
 * subscription and clears the session. The receive helper builds the data map, hands it to the
 * service and drains the main looper before anything is asserted. The last test checks that a new
 * token reaches the test server.
 */
package kr.pelvara.common.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.entity.message.RoomMessageCache;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.NoticeFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;

@RunWith(RobolectricTestRunner.class)
public class RanchatFcmListenerServiceTest {
    /**
     * Filled by the local receiver in arrival order, so index 0 is the first broadcast a push
     * produced.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every payload the service posts to the event bus, collected by the subscription made in
     * setUp.
     */
    private final List<AbstractFcmDto> posted = new ArrayList<>();
    private RanchatFcmListenerService service;
    private Disposable subscription;

    @Before
    public void setUp() {
        service = Robolectric.setupService(RanchatFcmListenerService.class);
        // The filter starts with "UNKNOWN" and then adds every FcmType name, so pushes of an
        // unrecognised type are captured too.
        IntentFilter filter = new IntentFilter("UNKNOWN");
        for (FcmType type : FcmType.values()) filter.addAction(type.name());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        subscription = EventBus.getInstance().observe(AbstractFcmDto.class).subscribe(posted::add);
        // Sender-based routing compares fromToken with this value: "partner-token" counts as the
        // current partner, and any other token does not.
        AppSettings.setFallbackOtherToken("partner-token");
    }

    @After
    public void tearDown() {
        subscription.dispose();
        // Clearing the session drops the fallback token, so it does not leak into the next test.
        AppSettings.clearSession();
    }

    /**
     * Arguments alternate key and value, so ("type", "MESSAGE", "roomId", "7") becomes
     * {type=MESSAGE, roomId=7}. An odd count throws at pairs[i + 1], and a repeated key keeps its
     * last value.
     */
    private void receive(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs the work the service posted, such as broadcasts and toasts,
        // before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void partnerMessageIsBroadcastPostedStoredAndToasted() {
        receive("type", "MESSAGE", "fromToken", "partner-token", "roomId", "7", "message", "hi");

        assertEquals("MESSAGE", broadcasts.get(0).getAction());
        TextMessageFcmDto dto = (TextMessageFcmDto) broadcasts.get(0).getSerializableExtra("fcmDto");
        assertEquals("hi", dto.getMessage());
        assertEquals(Long.valueOf(7), dto.getRoomId());
        // The bus receives a payload equal to the one that was broadcast.
        assertEquals(dto, posted.get(0));
        RoomMessage stored = RoomMessageCache.INSTANCE.getLastMessage(7L);
        assertEquals("hi", stored.getMessage());
        assertEquals(Message.MessageType.OTHER_TEXT, stored.getType());
        // The app has no started activity, so it is in the background and the text is toasted.
        assertEquals("Stranger: hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushFromAnotherSenderIsPostedAndStoredButNotBroadcast() {
        // The token is not the partner's, so this push must skip the broadcast but still reach the
        // bus and the cache.
        receive("type", "IMAGE_MESSAGE", "fromToken", "someone-else", "roomId", "8",
                "imageUrl", "http://x/a.jpg", "width", "20", "height", "10");

        assertTrue(broadcasts.isEmpty());
        assertEquals(1, posted.size());
        RoomMessage stored = RoomMessageCache.INSTANCE.getLastMessage(8L);
        assertEquals(Message.MessageType.OTHER_IMAGE, stored.getType());
        assertEquals("http://x/a.jpg", stored.getMedia().getPath());
        assertEquals(20, stored.getMedia().getWidth());
    }

    @Test
    public void noticeIsBroadcastWhoeverSentIt() {
        // The push carries no fromToken at all, yet the notice is still broadcast.
        receive("type", "NOTICE", "countryCode", "KR", "message", "maintenance");

        NoticeFcmDto notice = (NoticeFcmDto) broadcasts.get(0).getSerializableExtra("fcmDto");
        assertEquals("maintenance", notice.getChatMessage().getContent());
        assertEquals(Message.MessageType.SYSTEM, notice.getChatMessage().getType());
    }

    @Test
    public void readReceiptMarksMySentMessagesRead() {
        // An unread message of mine, sent a second earlier, seeds room 9 so the read receipt has
        // something to mark.
        Message mine = new Message("sent", Message.MessageType.ME_TEXT, null, new Date(System.currentTimeMillis() - 1000),
                false, false, false, null, 0L, null);
        RoomMessageCache.INSTANCE.insertMessage(9L, mine);
        assertFalse(RoomMessageCache.INSTANCE.getLastMessage(9L).isRead());

        receive("type", "READ_MESSAGE", "fromToken", "partner-token", "roomId", "9");

        assertEquals("READ_MESSAGE", broadcasts.get(0).getAction());
        assertTrue(RoomMessageCache.INSTANCE.getLastMessage(9L).isRead());
    }

    @Test
    public void unknownTypeIsBroadcastAsUnknown() {
        receive("type", "SOMETHING_NEW", "roomId", "10");

        assertEquals("UNKNOWN", broadcasts.get(0).getAction());
        // The chat screen reads a payload from every push broadcast.
        assertEquals(Message.MessageType.UNKNOWN,
                ((AbstractFcmDto) broadcasts.get(0).getSerializableExtra("fcmDto")).getChatMessage().getType());
        // An unknown type only produces the broadcast; nothing goes to the bus or to room 10's
        // cache.
        assertTrue(posted.isEmpty());
        assertNull(RoomMessageCache.INSTANCE.getLastMessage(10L));
    }

    @Test
    public void newTokenIsSentToTheServer() {
        TestServer.get();
        // Signing in creates the server record, keyed by AppSettings.getUniqueKey(), whose
        // fcmToken the service must update.
        ChattingApiProvider.getChattingApi().signIn().blockingFirst();

        service.onNewToken("fresh-token");

        // The upload after onNewToken is asynchronous, so the test polls the server record until
        // its token matches.
        TestServer.await(() -> "fresh-token".equals(TestServer.get().user(AppSettings.getUniqueKey()).fcmToken));
    }
}
