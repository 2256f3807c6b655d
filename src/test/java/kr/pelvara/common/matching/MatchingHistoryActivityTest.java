package kr.pelvara.common.matching;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MatchingHistoryActivityTest {
    @Test
    public void aPastMatchShowsAndCanBeMailed() {
        ChatServer server = TestServer.get();
        Taps.signedIn().point = 100;
        OtherUser partner = new OtherUser("matched-" + System.nanoTime());
        // The partner queues first as FEMALE with no gender preference, so my MALE connect request
        // can pair with them.
        partner.json("POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        ChattingApiProvider.getChattingApi().connect(new ConnectForm("MALE", "UNKNOWN")).blockingAwait();
        partner.json("POST", "api/v2/disconnect", "{}");
        // Takes the pushes that the match and the disconnect queued for my device token off the
        // server before the screen opens.
        server.takePushes(FirebaseInstanceId.getInstance().getToken());
        ActivityController<MatchingHistoryActivity> controller = Robolectric.buildActivity(MatchingHistoryActivity.class).setup();

        View row = Taps.row(controller.get().findViewById(R.id.recyclerViewMatchingHistory), server.userById(partner.id).nickname);
        // The match happened moments ago, so the label reads "0 min ago".
        assertEquals("0 min ago", ((TextView) row.findViewById(R.id.textViewMatchedAt)).getText().toString());
        row.performClick();
        Taps.tapInDialog("Send mail");
        // The mail sheet is a fragment added asynchronously, so the test polls the fragment
        // manager for its tag.
        TestServer.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        View sheet = controller.get().getSupportFragmentManager().findFragmentByTag("SendMailDialog").getView();
        ((EditText) sheet.findViewById(R.id.editTextPostContent)).setText("good talk");
        sheet.findViewById(R.id.buttonSend).performClick();
        // Sending opens a confirmation dialog; its positive button actually sends the mail.
        Taps.press(DialogInterface.BUTTON_POSITIVE);

        // The mail request is asynchronous, so the test polls the server's mails for this
        // recipient and text.
        TestServer.await(() -> server.mails.stream().anyMatch(mail -> mail.toId == partner.id && "good talk".equals(mail.content)));
        controller.destroy();
    }
}
