/*
 * Checks the rooms entry in ChattingActivity's drawer: a tap starts RoomListActivity, and a
 * RoomMessageReadEvent on the event bus shows or hides the right drawable that marks unread rooms.
 */
package kr.pelvara.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomMessageReadEvent;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.room.RoomListActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerViewTest {
    @Test
    public void roomsEntryOpensTheRoomListAndShowsTheUnreadMark() {
        TestServer.get();
        // Signs in through the API before the activity is built, so the drawer can load my
        // profile.
        ChattingApiProvider.getChattingApi().signIn().blockingFirst();
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class).setup();
        TextView rooms = controller.get().findViewById(R.id.drawerRooms);
        // A filled nickname shows that the drawer has loaded.
        TestServer.await(() -> ((TextView) controller.get().findViewById(R.id.textViewDrawerNickname)).length() > 0);

        rooms.performClick();
        assertEquals(RoomListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        EventBus.getInstance().post(new RoomMessageReadEvent(true));
        // Idling lets the bus subscriber run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 of the compound drawables is the right one, set while unread rooms remain.
        assertNotNull(rooms.getCompoundDrawables()[2]);
        EventBus.getInstance().post(new RoomMessageReadEvent(false));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing unread, the right drawable is removed.
        assertNull(rooms.getCompoundDrawables()[2]);
        // Destroyed here because this class has no tearDown.
        controller.destroy();
    }
}
