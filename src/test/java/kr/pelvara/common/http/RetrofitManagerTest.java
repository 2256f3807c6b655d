/*
 * Tests the HTTP layer's request headers and how its error handling turns server failures into
 * dialogs and callbacks. setUp signs in with the shared client, so the server holds a user and
 * recorded headers, and builds a Screen activity for the dialogs to attach to. awaitDialog polls
 * for the newest showing AlertDialog with a given title; confirm presses its positive button and
 * drains the main looper. countError counts error callbacks, so each test can expect exactly one,
 * or none when a retry succeeds. Tests that change server state, such as a ban or a minimum
 * version, restore it in finally blocks.
 */
package kr.pelvara.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Completable;
import kotlin.Unit;
import kr.pelvara.common.OtherUser;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.server.ChatServer;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class RetrofitManagerTest {
    /** A screen of the app's kind, which the error dialogs finish or open the store from. */
    public static class Screen extends RxAppCompatActivity {
    }

    private ChatServer server;
    private ChatApi api;
    private RxAppCompatActivity activity;
    /**
     * Count how often the error and success callbacks passed to the request helpers have run.
     */
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicInteger successes = new AtomicInteger();

    @Before
    public void setUp() {
        server = TestServer.get();
        api = RetrofitManager.INSTANCE.getChattingServerApi();
        // Besides signing in, this request gives everyRequestCarriesTheHeaders a set of recorded
        // headers to inspect.
        api.signIn().blockingFirst();
        activity = Robolectric.buildActivity(Screen.class).setup().get();
    }

    private AlertDialog awaitDialog(String title) {
        // Dialogs appear only after an asynchronous request fails, so the test polls for them.
        // Matching on the title keeps an older dialog from being taken.
        TestServer.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns Unit.INSTANCE so this method reference fits the Kotlin function type that the
     * helpers take as their error callback.
     */
    private Unit countError() {
        errors.incrementAndGet();
        return Unit.INSTANCE;
    }

    @Test
    public void everyRequestCarriesTheHeaders() {
        Map<String, String> headers = server.lastHeaders();

        assertEquals(AppSettings.getUniqueKey(), headers.get("user-unique-key"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), headers.get("user-token"));
        assertEquals("ANDROID", headers.get("user-client"));
        assertEquals("1", headers.get("user-version"));
        assertEquals("en", headers.get("user-locale"));
        assertEquals("none", headers.get("user-language"));
        assertEquals("false", headers.get("user-rooting"));
        assertEquals("false", headers.get("user-play-store"));
    }

    @Test
    public void badRequestShowsTheServersMessage() {
        OtherUser other = new OtherUser("receiver");
        // A transfer of 1,000,000 points exceeds my balance, so the server answers 400 with a JSON
        // message that the dialog shows.
        RetrofitManager.INSTANCE.showCompletable(activity, api.transferPoint(other.id, 1_000_000), null, this::countError);

        AlertDialog dialog = awaitDialog("Bad request");
        assertEquals("Not enough points.", message(dialog));
        confirm(dialog);
        assertEquals(1, errors.get());
    }

    @Test
    public void badRequestWhoseBodyIsNotJsonShowsTheStatusText() {
        // The 400 body is plain text, not JSON, so the dialog falls back to the response's status
        // text, which Retrofit's Response.error sets to "Response.error()".
        HttpException plain = new HttpException(Response.error(400, ResponseBody.create(MediaType.parse("text/plain"), "Bad input")));
        RetrofitManager.INSTANCE.showCompletable(activity, Completable.error(plain), null, this::countError);

        AlertDialog dialog = awaitDialog("Bad request");
        assertEquals("Response.error()", message(dialog));
        confirm(dialog);
        assertEquals(1, errors.get());
    }

    @Test
    public void bannedUserSeesTheBanAndTheActivityFinishes() {
        server.user(AppSettings.getUniqueKey()).banned = true;
        try {
            // This overload takes no callbacks; the test only checks that confirming the ban
            // dialog finishes the activity.
            RetrofitManager.INSTANCE.showObservable(activity, api.getRanchatUser());

            AlertDialog dialog = awaitDialog("Banned user");
            confirm(dialog);
            assertTrue(activity.isFinishing());
        } finally {
            server.user(AppSettings.getUniqueKey()).banned = false;
        }
    }

    @Test
    public void oldVersionIsAskedToUpgradeAndTheStoreOpens() {
        // A minimum version code of 2 is above the client's "1" sent in the user-version header,
        // so the server demands an upgrade.
        server.setMinVersionCode(2);
        try {
            RetrofitManager.INSTANCE.showObservable(activity, api.getRanchatUser(), null, this::countError);

            AlertDialog dialog = awaitDialog("Update required");
            confirm(dialog);
            // Confirming the dialog starts a market intent for the app's package.
            assertEquals("market://details?id=kr.pelvara.common",
                    shadowOf(activity).getNextStartedActivity().getData().toString());
            assertEquals(1, errors.get());
        } finally {
            server.setMinVersionCode(0);
        }
    }

    @Test
    public void upgradeWithoutAStoreAppStillEndsInTheError() {
        server.setMinVersionCode(2);
        // With checkActivities on, Robolectric throws when no activity can handle an intent, as on
        // a device without a store. The error callback must still run once.
        shadowOf(activity.getApplication()).checkActivities(true);
        try {
            RetrofitManager.INSTANCE.showObservable(activity, api.getRanchatUser(), null, this::countError);

            confirm(awaitDialog("Update required"));
            assertEquals(1, errors.get());
        } finally {
            shadowOf(activity.getApplication()).checkActivities(false);
            server.setMinVersionCode(0);
        }
    }

    @Test
    public void failedRequestWithRetryRunsAgain() {
        OtherUser other = new OtherUser("retry-receiver");
        int amount = server.user(AppSettings.getUniqueKey()).point + 5;
        ProcessExtensionsKt.processWithProgress(api.transferPoint(other.id, amount), activity, () -> {
            successes.incrementAndGet();
            return Unit.INSTANCE;
        }, this::countError);

        AlertDialog dialog = awaitDialog("Request failed");
        assertEquals("Not enough points.", message(dialog));
        // Topping up the missing 5 points before confirming lets the retried request succeed.
        server.user(AppSettings.getUniqueKey()).point += 5;
        confirm(dialog);

        TestServer.await(() -> successes.get() == 1);
        // The retry succeeds, so the error callback never runs.
        assertEquals(0, errors.get());
        // The receiver ends with the transferred amount plus 100, so this check expects a new user
        // to start with 100 points.
        assertEquals(amount + 100, server.userById(other.id).point);
    }
}
