/*
 * Drives the user search screen against the test server. Typing into the query field removes
 * spaces and lowercases the text. An IME search action lists the matching users, each with
 * country, time since sign-in and a coloured nickname. Tapping a row and choosing "Add friend"
 * must create a room on the server with me as master and the found user as other. My rooms are
 * removed before and after the test.
 */
package kr.pelvara.common.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class FindOtherUserActivityTest {
    @Test
    public void searchFindsUsersByTheSpacelessQueryAndAddsOneAsFriend() {
        ChatServer server = TestServer.get();
        long me = Taps.signedIn().ranchatUserId;
        OtherUser found = new OtherUser("find-" + System.nanoTime());
        // A nickname built from the unique id keeps the search from matching users made by other
        // tests.
        server.userById(found.id).nickname = "Finder" + found.id;
        server.rooms.removeIf(room -> room.has(me));
        ActivityController<FindOtherUserActivity> controller = Robolectric.buildActivity(FindOtherUserActivity.class).setup();
        EditText query = controller.get().findViewById(R.id.editTextNickname);

        query.setText("fin der" + found.id);
        // Typing "fin der" plus the id leaves "finder" plus the id in the field: the space is
        // dropped and the capital F the nickname has is not typed, yet the search still finds
        // "Finder" plus the id.
        assertEquals("finder" + found.id, query.getText().toString());
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        View row = Taps.row(controller.get().findViewById(R.id.listViewOtherUser), "Finder" + found.id);
        assertEquals("South Korea", ((TextView) row.findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals("0 min ago", ((TextView) row.findViewById(R.id.textViewSignedAt)).getText().toString());
        Spanned nickname = (Spanned) ((TextView) row.findViewById(R.id.textViewNickname)).getText();
        // A colour span over the first two characters of the nickname must exist on the row.
        assertNotNull(nickname.getSpans(0, 2, ForegroundColorSpan.class)[0]);
        row.performClick();
        Taps.tapInDialog("Add friend");

        // The add request is asynchronous, so the test polls the server's rooms for the new pair.
        TestServer.await(() -> server.rooms.stream().anyMatch(room -> room.masterId == me && room.otherId == found.id));
        // Removing my rooms again keeps them out of later tests that share the server.
        server.rooms.removeIf(room -> room.has(me));
        controller.destroy();
    }
}
