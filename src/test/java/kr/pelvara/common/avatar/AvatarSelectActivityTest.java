/*
 * Tests AvatarSelectActivity's grid of four avatars. The avatar the server holds for the user is
 * marked selected, and from the chat drawer a tap on another one updates the server user, closes
 * the grid and shows the new image in the drawer.
 */
package kr.pelvara.common.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarSelectActivityTest {
    /**
     * Only the second test builds the chat screen, so tearDown checks it for null; both tests
     * build controller.
     */
    private ActivityController<ChattingActivity> chat;
    private ActivityController<AvatarSelectActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        if (chat != null) chat.destroy();
    }

    @Test
    public void theUsersCurrentAvatarIsMarked() {
        TestServer.get();
        // Sign-in and the avatar choice block until done, so the server state is set before the
        // grid loads.
        ChattingApiProvider.getChattingApi().signIn().blockingFirst();
        // Avatar 2 is expected at grid position 1, so avatar numbers start at 1 in grid order.
        ChattingApiProvider.getChattingApi().selectAvatar(2).blockingAwait();
        controller = Robolectric.buildActivity(AvatarSelectActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerViewAvatar);

        // The list loads asynchronously; the wait covers both the four rows and the mark
        // appearing.
        TestServer.await(() -> grid.getChildCount() == 4 && grid.getChildAt(1).isSelected());
        assertFalse(grid.getChildAt(0).isSelected());
    }

    @Test
    public void theDrawersAvatarOpensTheGridAndATapSelectsShowsAndCloses() {
        TestServer.get();
        ChatServer.User me = Taps.signedIn();
        chat = Robolectric.buildActivity(ChattingActivity.class).setup();
        ImageView drawerAvatar = chat.get().findViewById(R.id.imageViewDrawerAvatar);
        // Under Robolectric the click only records the start intent; the next screen is built by
        // hand below.
        drawerAvatar.performClick();
        Intent started = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(AvatarSelectActivity.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildActivity(AvatarSelectActivity.class, started).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerViewAvatar);
        TestServer.await(() -> grid.getChildCount() == 4);
        // Index 2 is the third avatar in the grid.
        grid.getChildAt(2).performClick();

        TestServer.await(() -> controller.get().isFinishing());
        // After the choice the server user's avatarLink is expected to be a PNG data URI.
        assertTrue(me.avatarLink.startsWith("data:image/png"));
        // The drawer loads the image asynchronously; a BitmapDrawable shows that a decoded picture
        // was set.
        TestServer.await(() -> drawerAvatar.getDrawable() instanceof BitmapDrawable);
    }
}
