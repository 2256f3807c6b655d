/*
 * Checks the application class Robolectric creates from the manifest. It must initialize crash
 * reporting, become the AppContext, and make preferences and the database-backed caches usable.
 * Its foreground tracking must follow the lifecycle of the activities.
 */
package kr.pelvara.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.fabric.sdk.android.Fabric;
import kr.pelvara.common.entity.message.AutoGreetingMessageCache;
import kr.pelvara.common.extensions.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class RanchatApplicationTest {

    @Test
    public void startsFromTheManifest() {
        // Robolectric creates the manifest's application before each test, so the cast holds.
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();

        assertTrue(Fabric.isInitialized());
        // AppContext must return this same instance, which the other app helpers depend on.
        assertEquals(app, AppContext.getContext());
        PrefUtils.putString("key", "value");
        assertEquals("value", PrefUtils.getString("key", null));
        // The database is open: the caches work.
        AutoGreetingMessageCache.INSTANCE.addMessage("hello");
        assertEquals("hello", AutoGreetingMessageCache.INSTANCE.loadAll().get(0).getMessage());
    }

    @Test
    public void tracksWhetherAnActivityIsInTheForeground() {
        RanchatApplication app = (RanchatApplication) RuntimeEnvironment.getApplication();
        // No activity has started yet, so the app counts as in the background.
        assertTrue(app.isInBackground());

        // create().start() without resume is enough to count as in the foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(app.isInForeground());

        // Stopping the only started activity returns the app to the background.
        controller.stop();
        assertFalse(app.isInForeground());
    }
}
