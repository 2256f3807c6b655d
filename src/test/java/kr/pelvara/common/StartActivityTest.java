/*
 * Drives StartActivity under Robolectric against the shared test server. On a first launch it must
 * sign in, finish and hand over to ChattingActivity, whose drawer then shows the server's nickname
 * and points. Once the first-sign-in flag is stored, a later launch skips the server and goes
 * straight to the chat.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchSignsInAndOpensTheChatWithTheUsersProfile() {
        ChatServer server = TestServer.get();
        // setup() runs create, start and resume, so the sign-in request is already sent when this
        // returns.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // The main looper must run for the sign-in answer to be handled; the activity finishing
        // marks that it moved on.
        TestServer.await(start::isFinishing);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), next.getComponent().getClassName());
        // Looking the user up by the app's unique key shows that sign-in reached the server.
        ChatServer.User user = server.user(AppSettings.getUniqueKey());
        assertNotNull(user);
        assertTrue(PrefUtils.getBoolean("first.signin", false));

        // Passing the recorded intent gives ChattingActivity whatever StartActivity put into it.
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class, next).setup();
        ChattingActivity chat = controller.get();
        // The nickname is filled in asynchronously, so the test waits for it rather than asserting
        // at once.
        TestServer.await(() -> user.nickname.contentEquals(((TextView) chat.findViewById(R.id.textViewDrawerNickname)).getText()));
        // Points are formatted with a suffix, e.g. 120 becomes "120 points".
        assertEquals(user.point + " points", ((TextView) chat.findViewById(R.id.textViewDrawerPoint)).getText().toString());
        controller.destroy();
    }

    @Test
    public void laterLaunchOpensTheChatWithoutSigningIn() {
        // The flag is set before the activity is built so onCreate already sees it.
        PrefUtils.putBoolean("first.signin", true);

        // Only create() runs and the looper is never idled, so no response can take part.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();

        // Decided in onCreate, before any request could answer.
        assertTrue(start.isFinishing());
        assertEquals(ChattingActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
