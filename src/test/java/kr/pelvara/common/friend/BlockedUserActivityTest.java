/*
 * Checks the blocked-user screen against the test server. The test blocks a fresh user through the
 * API, opens the list, taps that user's row, confirms "Unblock" and expects both the row and the
 * server's block entry to disappear.
 */
package kr.pelvara.common.friend;

import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class BlockedUserActivityTest {
    @Test
    public void unblockingFromTheSheetTakesTheUserOffTheList() {
        ChatServer server = TestServer.get();
        long me = Taps.signedIn().ranchatUserId;
        OtherUser blocked = new OtherUser("blocked-" + System.nanoTime());
        // Blocking before the activity is built makes the first load of the list include this
        // user.
        ChattingApiProvider.getChattingApi().blockUser(blocked.id).blockingAwait();
        ActivityController<BlockedUserActivity> controller = Robolectric.buildActivity(BlockedUserActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.listViewBlockedUser);

        Taps.row(list, server.userById(blocked.id).nickname).performClick();
        Taps.tapInDialog("Unblock");

        String nickname = server.userById(blocked.id).nickname;
        // Unblocking and reloading run asynchronously, so the test polls until no row shows the
        // nickname.
        TestServer.await(() -> Taps.withText(list, nickname) == null);
        assertFalse(server.blocked.get(me).contains(blocked.id));
        // Destroying the controller ends the activity so it does not outlive the test.
        controller.destroy();
    }
}
