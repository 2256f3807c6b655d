package kr.pelvara.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.pelvara.common.fcm.RanchatFcmListenerService;

import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.server.ChatServer;

/**
 * The one stand-in server of the test JVM, and the app pointed at it as the launcher does.
 */
public final class TestServer {
    /**
     * One per JVM, shared and never reset, so its users and pushes persist from test to test.
     */
    private static ChatServer server;

    private TestServer() {
    }

    /**
     * Synchronized so that concurrent first calls create only one server.
     */
    public static synchronized ChatServer get() {
        if (server == null) {
            try {
                server = new ChatServer();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("ranchat.server.url", server.url());
        }
        // The device's id, and the app's cached answer that the device is not rooted, so that
        // no su shell is started on the host for each request.
        android.content.ContentResolver resolver = AppContext.getContext().getContentResolver();
        // The settings and preference below are written on every call, because Robolectric resets
        // them for each test.
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "test-device");
        }
        PrefUtils.putBoolean("rooting.device", false);
        return server;
    }

    /** Hands this device's queued pushes to the push service, as Firebase would. */
    public static void deliverPushes(RanchatFcmListenerService service) {
        // Only pushes addressed to this device's Firebase token are delivered.
        for (Map<String, String> data : server.takePushes(FirebaseInstanceId.getInstance().getToken())) {
            service.onMessageReceived(new RemoteMessage(data));
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // A wall-clock deadline. The looper is idled before each check, so even a condition that
        // already holds costs one 10 ms step.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // The device clock moves on too, so layout frames and delays run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                // The sleep gives the server's threads real time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
