/*
 * Tests the mailbox screen against the test server. Deleting a mail and blocking a sender each
 * remove rows, a reply is refused under 10 points and costs 10 otherwise, and a failed refresh
 * stops the pull-to-refresh spinner. mailFrom has a new user send me a mail through the API, open
 * builds the activity and returns its list, and reply taps the "hello" mail, waits for a fresh
 * mail sheet and sends "thanks". tearDown removes my block list and my mails from the shared
 * server.
 */
package kr.pelvara.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MailBoxActivityTest {
    private ChatServer server;
    private ChatServer.User me;
    private ActivityController<MailBoxActivity> controller;

    @Before
    public void setUp() {
        server = TestServer.get();
        me = Taps.signedIn();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.blocked.remove(me.ranchatUserId);
        server.mails.removeIf(mail -> mail.toId == me.ranchatUserId);
    }

    private OtherUser mailFrom(String content) {
        OtherUser sender = new OtherUser("sender-" + System.nanoTime());
        // The content goes into the JSON body as it is, so callers pass plain text without quotes
        // or backslashes.
        sender.json("POST", "api/v2/messages", "{\"otherUserId\":" + me.ranchatUserId + ",\"content\":\"" + content + "\"}");
        return sender;
    }

    private RecyclerView open() {
        controller = Robolectric.buildActivity(MailBoxActivity.class).setup();
        return controller.get().findViewById(R.id.listViewMessage);
    }

    /** Taps the mail to reply "thanks" in a new mail sheet, and returns the sheet. */
    private Fragment reply(RecyclerView list, Fragment previous) {
        Taps.row(list, "hello").performClick();
        Fragment[] sheet = new Fragment[1];
        // Polls until a sheet exists that differs from the previous one and has a view. The
        // one-element array lets the lambda hand back the fragment it found, and the previous
        // check keeps the cancelled sheet from being reused.
        TestServer.await(() -> (sheet[0] = controller.get().getSupportFragmentManager().findFragmentByTag("SendMailDialog")) != null
                && sheet[0] != previous && sheet[0].getView() != null);
        ((EditText) sheet[0].getView().findViewById(R.id.editTextPostContent)).setText("thanks");
        sheet[0].getView().findViewById(R.id.buttonSend).performClick();
        return sheet[0];
    }

    @Test
    public void deletingAMailAndBlockingASenderEachLeaveTheirMailsOut() {
        mailFrom("from alice");
        OtherUser bob = mailFrom("from bob");
        RecyclerView list = open();

        Taps.row(list, "from alice").findViewById(R.id.buttonDelete).performClick();
        Taps.press(DialogInterface.BUTTON_POSITIVE);
        // Two mails were listed, so one row remains after the delete.
        TestServer.await(() -> list.getChildCount() == 1);
        assertTrue(server.mails.stream().noneMatch(mail -> "from alice".equals(mail.content)));

        Taps.row(list, "from bob").findViewById(R.id.buttonBan).performClick();
        Taps.press(DialogInterface.BUTTON_POSITIVE);
        // Blocking bob also removes his mail, which leaves no rows.
        TestServer.await(() -> list.getChildCount() == 0);
        assertTrue(server.blocked.get(me.ranchatUserId).contains(bob.id));
    }

    @Test
    public void aReplyIsRefusedUnder10PointsAndOtherwiseCosts10() {
        OtherUser alice = mailFrom("hello");
        List<Object> events = new ArrayList<>();
        Disposable subscription = EventBus.getInstance().observe(PointChangeEvent.class).subscribe(events::add);
        // Five points is under the 10 a mail needs, so the first reply is refused.
        me.point = 5;
        RecyclerView list = open();

        Fragment refused = reply(list, null);
        assertEquals("You need at least 10 points to send a mail.", ShadowToast.getTextOfLatestToast());
        // Raising the balance to 15 before retrying means a 10-point mail leaves 5, the value the
        // event and the server must show.
        me.point = 15;
        // Cancelling closes the refused sheet so the next reply opens a new one.
        refused.getView().findViewById(R.id.buttonCancel).performClick();
        reply(list, refused);
        Taps.press(DialogInterface.BUTTON_POSITIVE);

        TestServer.await(() -> events.contains(new PointChangeEvent(5)));
        assertTrue(server.mails.stream().anyMatch(mail -> mail.toId == alice.id && "thanks".equals(mail.content)));
        assertEquals(5, me.point);
        subscription.dispose();
    }

    @Test
    public void aFailedRefreshStopsTheSpinner() throws Exception {
        RecyclerView list = open();
        TestServer.await(() -> list.getAdapter() != null);
        // A mail from no one: the server fails to list it.
        ChatServer.Mail broken = new ChatServer.Mail();
        // The mail has a recipient but no sender fields.
        broken.toId = me.ranchatUserId;
        server.mails.add(broken);
        SwipeRefreshLayout layout = controller.get().findViewById(R.id.swipeRefreshLayoutMessage);
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so the
        // test can call onRefresh as a pull gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        // A pull: the spinner shows and the listener reloads.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Dismissing the error dialog that the failed reload shows must leave the spinner stopped.
        Taps.press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(layout.isRefreshing());
    }
}
