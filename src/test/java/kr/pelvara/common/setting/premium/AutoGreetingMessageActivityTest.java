/*
 * Checks that AutoGreetingMessageActivity refuses a blank greeting, stores a real one in
 * AutoGreetingMessageCache and shows it, turns on the auto-greeting switch and its preference, and
 * deletes the greeting after a confirm dialog. Teardown sets the preference back to false, so
 * other tests start with the switch off.
 */
package kr.pelvara.common.setting.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.entity.message.AutoGreetingMessageCache;
import kr.pelvara.common.extensions.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoGreetingMessageActivityTest {
    /**
     * Assigned in the test and destroyed in tearDown.
     */
    private ActivityController<AutoGreetingMessageActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        // The key the test reads, reset to its default.
        PrefUtils.putBoolean("auto.greeting.message", false);
    }

    @Test
    public void aGreetingIsAddedNotBlankTurnsTheSwitchOnAndIsDeletedAfterConfirm() {
        controller = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup();
        AutoGreetingMessageActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAutoGreetingMessage);
        SwitchCompat use = activity.findViewById(R.id.switchAutoGreetingMessage);
        // The switch starts off when there are no greetings.
        assertFalse(use.isChecked());

        activity.findViewById(R.id.fabAddAutoGreetingMessage).performClick();
        // Idles the main looper so the add sheet is attached before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("AddAutoGreetingDialog").getView();
        ((EditText) sheet.findViewById(R.id.editTextAutoGreetingMessage)).setText("   ");
        sheet.findViewById(R.id.buttonConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A greeting of spaces only leaves the sheet open and stores nothing.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("AddAutoGreetingDialog"));
        assertTrue(AutoGreetingMessageCache.INSTANCE.loadAll().isEmpty());

        ((EditText) sheet.findViewById(R.id.editTextAutoGreetingMessage)).setText("Hello stranger");
        sheet.findViewById(R.id.buttonConfirm).performClick();
        // Waits for the sheet to close and for the single row to appear.
        TestServer.await(() -> activity.getSupportFragmentManager().findFragmentByTag("AddAutoGreetingDialog") == null && list.getChildCount() == 1);
        assertEquals("Hello stranger", ((TextView) list.getChildAt(0).findViewById(R.id.textViewMessage)).getText().toString());
        // Adding the first greeting turns the switch on and saves true under
        // auto.greeting.message.
        assertTrue(use.isChecked());
        assertTrue(PrefUtils.getBoolean("auto.greeting.message", false));

        // Tapping the text asks for confirmation to delete; the positive button confirms.
        list.getChildAt(0).findViewById(R.id.textViewMessage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> list.getChildCount() == 0);
        // The row is gone and the cache is empty again.
        assertTrue(AutoGreetingMessageCache.INSTANCE.loadAll().isEmpty());
    }
}
