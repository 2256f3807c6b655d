/*
 * Tests the bulk message screen: choosing a gender, a country scope and a headcount, then sending,
 * charges points and reports the result in a toast. open sets my balance and waits for the
 * required-points label, which only appears once the points and the price have loaded. send clears
 * old toasts, taps the chosen buttons, enters the text, taps send and returns the next toast.
 * tearDown destroys the screen and sets my country back to KR, since one test changes it.
 */
package kr.pelvara.common.message;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.pelvara.common.OtherUser;
import kr.pelvara.common.R;
import kr.pelvara.common.Taps;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class BulkMessageActivityTest {
    private ChatServer server;
    private ChatServer.User me;
    private ActivityController<BulkMessageActivity> controller;

    @Before
    public void setUp() {
        server = TestServer.get();
        me = Taps.signedIn();
    }

    @After
    public void tearDown() {
        controller.destroy();
        me.countryCode = "KR";
    }

    /** Opens the screen with the points and price loaded. */
    private void open(int points) {
        me.point = points;
        controller = Robolectric.buildActivity(BulkMessageActivity.class).setup();
        TestServer.await(() -> view(R.id.textViewRequiredPoint).getVisibility() == View.VISIBLE);
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private String send(String text, int... choices) {
        // Resetting first means the await below can only see the toast this send produces.
        ShadowToast.reset();
        for (int choice : choices) view(choice).performClick();
        ((EditText) view(R.id.editTextBulkMessage)).setText(text);
        view(R.id.buttonSend).performClick();
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sendingReachesTheChosenGroupAtItsPricePerPerson() {
        // Only she shares this country with me.
        me.countryCode = "JP";
        OtherUser her = new OtherUser("bulk-" + System.nanoTime());
        server.userById(her.id).gender = "FEMALE";
        server.userById(her.id).countryCode = "JP";
        open(60);

        String toast = send("hi all", R.id.buttonFemale, R.id.buttonEqualCounty, R.id.button10Person);

        assertEquals("Sent to 1 people:\n" + server.userById(her.id).nickname, toast);
        // The charge is for the chosen 10-person tier, not for the single person reached; with a
        // price of 5, 60 - 50 leaves the 10 shown on the label below.
        assertEquals(60 - 10 * server.bulkMessagePrice, me.point);
        assertEquals("hi all", server.mails.get(server.mails.size() - 1).content);
        // The label refreshes after sending; it asks for 10 × price again against the new balance.
        TestServer.await(() -> "Needs 50 points (you have 10)".contentEquals(((TextView) view(R.id.textViewRequiredPoint)).getText()));
    }

    @Test
    public void sendingNeedsEveryGroupEnoughPointsAndAMessage() {
        open(50);
        int mails = server.mails.size();

        // Gender and country are chosen but no headcount, so the send is refused; those choices
        // stay selected for the next calls.
        assertEquals("Choose a gender, a country and a number of people.", send("hi", R.id.buttonMale, R.id.buttonAnyCountry));
        assertEquals("You do not have enough points.", send("hi", R.id.button30Person));
        // Two spaces count as no message.
        assertEquals("Write a message.", send("  ", R.id.button10Person));
        // None of the refused sends reached the server or changed my balance.
        assertEquals(mails, server.mails.size());
        assertEquals(50, me.point);
    }
}
