/*
 * Robolectric tests that drive ChattingActivity against a test chat server. A second user, an
 * OtherUser, acts as the partner through the server's HTTP API. Pushes queued for this device are
 * handed to the app's push service, so the screen reacts as it does in use. Most tests match with
 * a fresh partner through the re-chat button and the gender sheet, then act and check both the
 * screen and the server's records. tearDown destroys the activity, disconnects any partner, takes
 * leftover pushes and clears the session, so each test starts unmatched. The helpers poll with
 * TestServer.await rather than sleeping, and read the message list from its adapter.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.message.AutoGreetingMessageCache;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {
    private ChatServer server;
    private ChatServer.User me;
    private ActivityController<ChattingActivity> controller;
    private ChattingActivity chat;
    private RanchatFcmListenerService pushService;
    /**
     * Set only by match(). It stays null in tests that never match, and tearDown checks for that
     * before disconnecting.
     */
    private OtherUser partner;

    @Before
    public void setUp() {
        // me is the server's own record of this user, so tests change its points or premium flag
        // directly and read back what the app changed.
        server = TestServer.get();
        me = Taps.signedIn();
        pushService = Robolectric.setupService(RanchatFcmListenerService.class);
        controller = Robolectric.buildActivity(ChattingActivity.class).setup();
        chat = controller.get();
    }

    @After
    public void tearDown() {
        // Taking this device's leftover pushes keeps them, such as a disconnect sent just above,
        // from being delivered in the next test.
        controller.destroy();
        if (partner != null) partner.json("POST", "api/v2/disconnect", "{}");
        server.takePushes(FirebaseInstanceId.getInstance().getToken());
        AppSettings.clearSession();
    }

    /** Hands this device's queued pushes to the push service, as Firebase would. */
    private void deliverPushes() {
        TestServer.deliverPushes(pushService);
        // Idling the main looper runs whatever the push handlers posted, so views show the push's
        // effect before any condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitPushes(java.util.function.BooleanSupplier condition) {
        // Each poll delivers queued pushes first, so pushes that arrive while waiting are still
        // handled. The condition ends the wait.
        TestServer.await(() -> {
            deliverPushes();
            return condition.getAsBoolean();
        });
    }

    private <T extends View> T view(int id) {
        return chat.findViewById(id);
    }

    private List<Message> messages() {
        // Reads the adapter's items rather than the rows, so messages scrolled out of view still
        // count.
        return ((kr.pelvara.common.chatting.MessageAdapter) ((android.widget.ListView) view(R.id.listViewChat)).getAdapter()).getItems();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown view with the id in the chat's rows. */
    private View shownInList(int id) {
        // Waits until some row shows the view, then looks it up again, returning the first visible
        // match from the top of the attached rows.
        TestServer.await(() -> findShown(id) != null);
        return findShown(id);
    }

    private View findShown(int id) {
        android.widget.ListView list = view(R.id.listViewChat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(id);
            // A view that exists in a row but is not shown is passed over.
            if (found != null && found.isShown()) return found;
        }
        return null;
    }

    private Message last(Message.MessageType type) {
        Message found = null;
        // Keeps the last match in list order, so the newest message of the type wins. Returns null
        // when there is none, which the await conditions rely on.
        for (Message message : messages()) if (message.getType() == type) found = message;
        return found;
    }

    private Fragment fragment(String tag) {
        // Fragment transactions can land after the click returns, so this polls until the tag is
        // registered.
        TestServer.await(() -> chat.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return chat.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private AlertDialog alert() {
        // Other kinds of dialog, or an alert that is no longer showing, keep the wait going.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling afterwards runs what the button's handler posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Map<String, String>> partnerPushes(String type) {
        List<Map<String, String>> found = new java.util.ArrayList<>();
        // Takes the partner's pushes through takePushes and keeps those of the given type; pushes
        // of other types taken here are dropped.
        for (Map<String, String> push : server.takePushes(partner.token)) if (type.equals(push.get("type"))) found.add(push);
        return found;
    }

    /** The partner waits first; this user starts a chat with a female partner preferred and is matched. */
    private void match() {
        // The nanoTime suffix gives each partner a distinct name across tests.
        partner = new OtherUser("partner-" + System.nanoTime());
        // The partner connects first as a female who accepts anyone, so it is waiting when this
        // user asks for a female partner.
        partner.json("POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        view(R.id.buttonReChatting).performClick();
        View sheet = fragment("GenderSelectDialog").getView();
        ((RadioButton) sheet.findViewById(R.id.radioButtonPreferFemale)).setChecked(true);
        sheet.findViewById(R.id.buttonConfirm).performClick();
        // Matched once a delivered push has stored the partner's token as the other token.
        awaitPushes(() -> partner.token.equals(AppSettings.getOtherToken()));
    }

    @Test
    public void startingAChatMatchesTwoWaitingUsersAndShowsThePartner() {
        match();

        assertEquals(View.VISIBLE, view(R.id.layoutInputBar).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layoutReChatting).getVisibility());
        assertEquals(Long.valueOf(partner.id), AppSettings.getOtherUserId());
        // The partner's client type, nickname and gender are all stored from the match.
        assertEquals("ANDROID", AppSettings.getOtherClientType());
        assertEquals(server.userById(partner.id).nickname, AppSettings.getOtherNickname());
        assertEquals("FEMALE", AppSettings.getOtherGender());
        // The first row is the system message shown on connecting.
        assertEquals(Message.MessageType.SYSTEM, messages().get(0).getType());
        // MALE comes from the gender sheet: only the preference was checked, and the sheet sends
        // MALE unless the female button is chosen.
        assertEquals("MALE", me.gender);
        // The partner is told of the match with this user's nickname and this device's token as
        // the sender.
        Map<String, String> connect = partnerPushes("CONNECT").get(0);
        assertEquals(me.nickname, connect.get("nickname"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), connect.get("fromToken"));
    }

    @Test
    public void aStartWithoutPartnerWaits() {
        // With nobody waiting, the sheet's defaults are sent and the progress layout stays up with
        // no partner token stored.
        view(R.id.buttonReChatting).performClick();
        fragment("GenderSelectDialog").getView().findViewById(R.id.buttonConfirm).performClick();

        TestServer.await(() -> view(R.id.layoutProgress).getVisibility() == View.VISIBLE);
        assertNull(AppSettings.getOtherToken());
        // This test connected without a partner, which tearDown would not undo. So it takes its
        // own pushes and disconnects itself.
        server.takePushes(FirebaseInstanceId.getInstance().getToken());
        ChattingApiProvider.getChattingApi().disconnect(new kr.pelvara.common.chatting.http.DisconnectForm(null, null)).blockingAwait();
    }

    @Test
    public void textGoesBothWays() {
        match();
        ((EditText) view(R.id.editTextMessage)).setText("hello there");
        view(R.id.buttonSend).performClick();

        // The bubble shows right after the tap; when its progress flag clears, the server has
        // taken the message.
        assertEquals("hello there", last(Message.MessageType.ME_TEXT).getContent());
        TestServer.await(() -> !last(Message.MessageType.ME_TEXT).getProgress());
        assertEquals("hello there", partnerPushes("MESSAGE").get(0).get("message"));

        // The partner addresses this device by its push token, as the app does for its partner.
        partner.json("POST", "api/v3/text-message/send", "{\"fcmOtherToken\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"message\":\"hi!\"}");
        awaitPushes(() -> last(Message.MessageType.OTHER_TEXT) != null);
        assertEquals("hi!", last(Message.MessageType.OTHER_TEXT).getContent());
    }

    @Test
    public void longPressOnTheirTextCopiesIt() {
        match();
        partner.json("POST", "api/v3/text-message/send", "{\"fcmOtherToken\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"message\":\"copy me\"}");
        awaitPushes(() -> last(Message.MessageType.OTHER_TEXT) != null);

        shownInList(R.id.textViewMessageOther).performLongClick();
        // The long-press menu is the latest dialog, and its Copy entry is found by text.
        View copy = textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Copy");
        copy.performClick();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static View textIn(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string, or
        // null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = textIn(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void emptyTextAndTextWithoutPartnerAreNotSent() {
        ((EditText) view(R.id.editTextMessage)).setText("   ");
        // Whitespace-only text is not sent. With the fallback partner token cleared, real text is
        // not sent either, so the list stays empty.
        view(R.id.buttonSend).performClick();
        AppSettings.setFallbackOtherToken(null);
        ((EditText) view(R.id.editTextMessage)).setText("nobody hears");
        view(R.id.buttonSend).performClick();

        assertTrue(messages().isEmpty());
    }

    @Test
    public void failedSendShowsTheErrorAndATapResends() {
        match();
        String partnerToken = partner.token;
        // The partner's device gets a new push token, so the old one reaches nobody.
        server.userById(partner.id).fcmToken = "gone";
        ((EditText) view(R.id.editTextMessage)).setText("are you there?");
        view(R.id.buttonSend).performClick();
        // The failed send raises an alert. After it is confirmed, the bubble keeps its error mark.
        AlertDialog error = alert();
        press(error, DialogInterface.BUTTON_POSITIVE);
        Message sent = last(Message.MessageType.ME_TEXT);
        assertTrue(sent.getError());

        // Restoring the token and tapping the error icon resends the same Message object, which
        // then becomes delivered.
        server.userById(partner.id).fcmToken = partnerToken;
        shownInList(R.id.imageViewError).performClick();

        TestServer.await(() -> sent.isDelivered());
        assertEquals("are you there?", partnerPushes("MESSAGE").get(0).get("message"));
    }

    @Test
    public void typingIsSentAfterThePauseAndThePartnersTypingShows() {
        match();
        ((EditText) view(R.id.editTextMessage)).setText("typ");

        // No send tap is needed: input alone leads to a TYPING push, so the wait polls the
        // partner's queue until one shows up.
        TestServer.await(() -> server.takePushes(partner.token).stream().anyMatch(push -> "TYPING".equals(push.get("type"))));

        // This endpoint takes a form-encoded body rather than JSON.
        partner.call("POST", "api/v2/typing", "fcmOtherToken=" + FirebaseInstanceId.getInstance().getToken());
        // The typing view is looked up on each poll, since it may not exist until the push
        // arrives.
        awaitPushes(() -> view(R.id.textViewMessageOtherTyping) != null && view(R.id.textViewMessageOtherTyping).getVisibility() == View.VISIBLE);
    }

    @Test
    public void readMarkFromThePartnerMarksMyMessagesRead() {
        match();
        ((EditText) view(R.id.editTextMessage)).setText("read me");
        view(R.id.buttonSend).performClick();
        Message sent = last(Message.MessageType.ME_TEXT);
        // The message must be delivered and still unread before the partner's mark, so the later
        // read flag comes from that mark.
        TestServer.await(sent::isDelivered);
        assertFalse(sent.getRead());

        partner.call("POST", "api/v1/read-message", "otherUserId=" + me.ranchatUserId);

        awaitPushes(sent::getRead);
    }

    @Test
    public void noticeShowsOnlyForTheUsersCountry() {
        // Notices go straight into this device's queue. The one for another country must add
        // nothing, leaving exactly one message.
        server.push(FirebaseInstanceId.getInstance().getToken(), push("type", "NOTICE", "countryCode", "JP", "message", "not here"));
        server.push(FirebaseInstanceId.getInstance().getToken(), push("type", "NOTICE", "countryCode", me.countryCode, "message", "maintenance tonight"));

        awaitPushes(() -> last(Message.MessageType.SYSTEM) != null);
        assertEquals(1, messages().size());
        assertEquals("maintenance tonight", last(Message.MessageType.SYSTEM).getContent());
    }

    @Test
    public void unknownPushShowsTheUnknownBubble() {
        // A push type the app does not handle becomes an UNKNOWN bubble.
        server.push(FirebaseInstanceId.getInstance().getToken(), push("type", "STICKER"));

        awaitPushes(() -> last(Message.MessageType.UNKNOWN) != null);
    }

    @Test
    public void partnerLeavingShowsTheDisconnectBubbleAndItsMailCosts10Points() {
        match();
        partner.json("POST", "api/v2/disconnect", "{}");
        awaitPushes(() -> last(Message.MessageType.DISCONNECT) != null);
        assertEquals(View.VISIBLE, view(R.id.layoutReChatting).getVisibility());
        // Leaving clears the stored partner token and brings back the re-chat layout.
        assertNull(AppSettings.getOtherToken());

        // The balance is read before mailing so the charge can be checked afterwards.
        int points = me.point;
        shownInList(R.id.textViewDisconnect).performClick();
        View sheet = fragment("SendMailDialog").getView();
        ((EditText) sheet.findViewById(R.id.editTextPostContent)).setText("nice talking to you");
        sheet.findViewById(R.id.buttonSend).performClick();
        // The mail's cost is confirmed in an alert before it is sent.
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        // Mails from other tests may already be on the server, so the wait looks at the newest and
        // checks it is addressed to the partner.
        TestServer.await(() -> !server.mails.isEmpty() && server.mails.get(server.mails.size() - 1).toId == partner.id);
        assertEquals("nice talking to you", server.mails.get(server.mails.size() - 1).content);
        // The mail costs 10, so for example 100 points become 90.
        assertEquals(points - 10, me.point);
    }

    @Test
    public void leavingAsksThenDisconnectsAndCloses() {
        match();
        // Back asks first; confirming disconnects, which sends the partner exactly one DISCONNECT
        // push, and finishes the screen.
        chat.onBackPressed();
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        TestServer.await(chat::isFinishing);
        assertEquals(1, partnerPushes("DISCONNECT").size());
    }

    @Test
    public void rechatFromAChatLeavesTheChatAndStartsAgain() {
        match();
        view(R.id.imageViewRechatting).performClick();
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        // Instead of closing, the screen disconnects and shows the gender sheet again as a dialog.
        TestServer.await(() -> chat.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog") != null
                && ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog")).getDialog().isShowing());
        assertEquals(1, partnerPushes("DISCONNECT").size());
        assertNull(AppSettings.getOtherToken());
    }

    private void menu(int itemId) {
        view(R.id.imageViewNaviMore).performClick();
        // Opens the overflow popup, calls its click listener with the item directly, then idles so
        // the handler's work runs.
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addFriendMakesARoomFreeUntilThreeThenAfterConfirmForPoints() {
        match();
        // Removing this user's rooms puts the first add within the free ones, so it needs no
        // confirmation.
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
        menu(R.id.action_add_room);
        TestServer.await(() -> server.rooms.stream().anyMatch(room -> room.has(partner.id) && room.masterId == me.ranchatUserId));
        TestServer.await(() -> "Friend added.".equals(ShadowToast.getTextOfLatestToast()));

        server.rooms.removeIf(room -> room.has(partner.id));
        // Three rooms of this user's own make the next add a paid one, which asks first.
        for (int i = 0; i < 3; i++) server.rooms.add(room(me.ranchatUserId));
        me.point = 100;
        int points = me.point;
        menu(R.id.action_add_room);
        press(alert(), DialogInterface.BUTTON_POSITIVE);

        // The paid add costs 30, so the 100 set above falls to 70.
        TestServer.await(() -> me.point == points - 30);
        // Removes this user's rooms again, so other tests do not start with them.
        server.rooms.removeIf(room -> room.has(me.ranchatUserId));
    }

    private ChatServer.Room room(long userId) {
        // Builds a filler room owned by userId, used only to raise the room count.
        ChatServer.Room room = new ChatServer.Room();
        room.roomId = server.newId();
        room.masterId = userId;
        // A new OtherUser is registered just to get a fresh id for the other side.
        room.otherId = new OtherUser("friend-" + System.nanoTime()).id;
        return room;
    }

    @Test
    public void reportSendsTheReasonAndDirectNeedsADetail() {
        match();
        menu(R.id.action_report);
        // Reporting needs a conversation: the connect message is one.
        View sheet = fragment("reportDialog").getView();
        ((RadioButton) sheet.findViewById(R.id.radioButtonDirect)).setChecked(true);
        sheet.findViewById(R.id.buttonReport).performClick();
        // Choosing DIRECT with no text is refused with a toast, and nothing is filed.
        assertEquals("Please write the reason for the report.", ShadowToast.getTextOfLatestToast());
        int before = server.reports.size();

        ((EditText) sheet.findViewById(R.id.editTextReportReason)).setText("rude");
        // A second tap within 1.5 seconds would be taken for the same one.
        sleep(1600);
        sheet.findViewById(R.id.buttonReport).performClick();

        TestServer.await(() -> server.reports.size() == before + 1);
        // Reports are stored as string arrays. These checks show index 1 holds the target id, 2
        // the reason type and 3 the text.
        String[] report = server.reports.get(before);
        assertEquals(String.valueOf(partner.id), report[1]);
        assertEquals("DIRECT", report[2]);
        assertEquals("rude", report[3]);
    }

    @Test
    public void pointTransferMovesPointsAndTheDrawerFollows() {
        match();
        // With 50 points and 20 given, the drawer should read 30 once the transfer sheet's
        // PointChangeEvent is handled.
        me.point = 50;
        int partnerPoints = server.userById(partner.id).point;
        menu(R.id.action_transfer_point);
        View sheet = fragment("PointTransferDialog").getView();
        ((EditText) sheet.findViewById(R.id.editTextPointAmount)).setText("20");
        sheet.findViewById(R.id.buttonConfirm).performClick();

        TestServer.await(() -> "30 points".contentEquals(((TextView) view(R.id.textViewDrawerPoint)).getText()));
        // The partner's balance on the server grows by the same 20.
        assertEquals(partnerPoints + 20, server.userById(partner.id).point);
    }

    @Test
    public void callInvitationsEndTheCallRequestOnTheServer() {
        match();
        // A call invitation pushed to this device makes the app end the call request on the
        // server.
        server.push(FirebaseInstanceId.getInstance().getToken(), push("type", "FACETALK_MESSAGE", "fromToken", partner.token, "twilioRoomName", "room-1"));

        // The awaited entry is this user's id followed by :null, the form in which the server
        // records this ending.
        awaitPushes(() -> server.endedTalks.contains(me.ranchatUserId + ":null"));
    }

    @Test
    public void premiumUserGreetsTheNewPartnerWithASavedGreeting() {
        me.premium = true;
        // The premium flag, the auto greeting preference and one cached greeting together let the
        // app greet a new partner on its own.
        PrefUtils.putBoolean("auto.greeting.message", true);
        AutoGreetingMessageCache.INSTANCE.addMessage("Hi, nice to meet you");
        try {
            match();

            TestServer.await(() -> "Hi, nice to meet you".equals(last(Message.MessageType.ME_TEXT) == null ? null : last(Message.MessageType.ME_TEXT).getContent()));
            TestServer.await(() -> partnerPushes("MESSAGE").stream().anyMatch(push -> "Hi, nice to meet you".equals(push.get("message"))));
        } finally {
            // tearDown does not reset me, so the flag is cleared here even if a wait fails.
            me.premium = false;
        }
    }

    private static Map<String, String> push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments come as key, value pairs, e.g. push("type", "STICKER") gives {type=STICKER};
        // an odd count fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }
}
