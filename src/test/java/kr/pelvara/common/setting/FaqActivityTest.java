/*
 * Checks FaqActivity's list of FAQs, whose rows fold and unfold their answers when tapped, and the
 * feedback sheet the activity opens. Both tests sign in on the test server, wait for three rows to
 * be laid out, and then tap the second row.
 */
package kr.pelvara.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {
    /**
     * Each test must assign this, because tearDown destroys it without a null check.
     */
    private ActivityController<FaqActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void anUnfoldedAnswerStaysWithItsFaqWhenTheRowIsRecycled() {
        TestServer.get();
        Taps.signedIn();
        controller = Robolectric.buildActivity(FaqActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.listViewFaq);
        // The rows arrive asynchronously, so the test waits for three before tapping.
        TestServer.await(() -> list.getChildCount() == 3);
        View row = list.getChildAt(1);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        // Unfolds the FAQ at position 1 by tapping its row's root layout.
        row.findViewById(R.id.layoutFaqRoot).performClick();

        // Rebinding the same holder to position 2 shows that FAQ folded, so the unfolded state
        // belongs to the FAQ and not to the view.
        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals(View.GONE, row.findViewById(R.id.textViewFaqContent).getVisibility());
        // Binding the holder back to position 1 shows that answer again.
        list.getAdapter().bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewFaqContent).getVisibility());
    }

    @Test
    public void aTapUnfoldsAndFoldsTheAnswerAndFeedbackIsSentWithTheDevice() {
        ChatServer server = TestServer.get();
        // My user id, which the sent feedback must start with.
        long me = Taps.signedIn().ranchatUserId;
        controller = Robolectric.buildActivity(FaqActivity.class).setup();
        FaqActivity faq = controller.get();
        RecyclerView list = faq.findViewById(R.id.listViewFaq);
        TestServer.await(() -> list.getChildCount() == 3);
        View row = list.getChildAt(1);
        View answer = row.findViewById(R.id.textViewFaqContent);

        row.findViewById(R.id.layoutFaqRoot).performClick();
        // The first tap unfolds the answer and the second folds it.
        assertEquals(View.VISIBLE, answer.getVisibility());
        row.findViewById(R.id.layoutFaqRoot).performClick();
        assertEquals(View.GONE, answer.getVisibility());

        faq.findViewById(R.id.textViewFeedback).performClick();
        // The sheet is a fragment tagged FeedbackDialog, added asynchronously.
        TestServer.await(() -> faq.getSupportFragmentManager().findFragmentByTag("FeedbackDialog") != null);
        View sheet = faq.getSupportFragmentManager().findFragmentByTag("FeedbackDialog").getView();
        ((EditText) sheet.findViewById(R.id.editTextFeedback)).setText("Love it");
        sheet.findViewById(R.id.buttonConfirm).performClick();

        // The sheet is removed after sending, and a toast then confirms.
        TestServer.await(() -> faq.getSupportFragmentManager().findFragmentByTag("FeedbackDialog") == null);
        assertEquals(faq.getString(R.string.sended_feedback), ShadowToast.getTextOfLatestToast());
        String sent = server.feedbacks.get(server.feedbacks.size() - 1);
        // The server keeps feedbacks in order; the last one starts with my id and text and
        // includes the device and this install's unique key.
        assertTrue(sent, sent.startsWith(me + ": Love it") && sent.contains("Device : ") && sent.contains("User Key : " + AppSettings.getUniqueKey()));
    }
}
