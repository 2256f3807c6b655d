/*
 * Tests the point store screen against the test server and InAppBillingService. The screen lists
 * SKUs known to both the server and the store, shows my balance and the subscription price, and
 * buys through an intent-sender request. open installs the store package, builds the activity and
 * waits for two grid items and the balance label; without that install the screen toasts and
 * finishes. Whether a purchase returns a result depends on InAppBillingService.setPaid, which
 * tearDown resets. A paid purchase, fed back through onActivityResult, is charged on the server
 * and raises the balance by the SKU's 550 points.
 */
package kr.pelvara.common.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;

import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.run.PlayStore;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private ChatServer.User me;
    private ActivityController<PaymentActivity> controller;
    private PaymentActivity payment;
    private RecyclerView grid;

    @Before
    public void setUp() {
        TestServer.get();
        me = Taps.signedIn();
    }

    @After
    public void tearDown() {
        controller.destroy();
        InAppBillingService.setPaid(false);
    }

    private String text(int id) {
        return ((TextView) payment.findViewById(id)).getText().toString();
    }

    /** Opens the screen and waits for the SKUs that both the server and the store know. */
    private void open() {
        // Installing the store package first lets the screen reach billing; the first test leaves
        // it out and expects the screen to close.
        PlayStore.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        payment = controller.get();
        grid = payment.findViewById(R.id.gridViewPayment);
        // Two grid items are the SKUs both sides know, and the balance label shows once my points
        // have loaded.
        TestServer.await(() -> grid.getChildCount() == 2 && payment.findViewById(R.id.textViewPoint).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutTheStoresBillingServiceNothingCanBeBoughtAndTheScreenCloses() {
        controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        payment = controller.get();

        TestServer.await(() -> payment.isFinishing());
        assertEquals(payment.getString(R.string.cannot_buy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidTheStoresSkusAreShownAndAPurchaseNeverCompletes() {
        open();
        assertEquals("$0.99", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewPrice)).getText().toString());
        assertEquals("550", ((TextView) grid.getChildAt(1).findViewById(R.id.textViewAmount)).getText().toString());
        // The balance is compared in NumberFormat's default-locale form, as the screen shows it.
        assertEquals(NumberFormat.getInstance().format(me.point), text(R.id.textViewPoint));
        TestServer.await(() -> "$2.99/month".equals(text(R.id.textViewSubscribePrice)));
        int points = me.point;

        // The second item is the 550-point SKU checked above.
        grid.getChildAt(1).performClick();

        // The purchase screen was requested, but unpaid it returns no result, so the use button
        // stays hidden and my points do not change.
        assertNotNull(shadowOf(payment).getLastIntentSenderRequest());
        assertNull(InAppBillingService.purchaseResult());
        assertEquals(View.GONE, payment.findViewById(R.id.buttonUse).getVisibility());
        assertEquals(points, me.point);
    }

    @Test
    public void aBalanceChangedElsewhereIsReloadedFromTheServer() {
        open();
        me.point += 5;
        // Posting the event makes the screen reload the balance from the server; the label must
        // reach the new value.
        EventBus.getInstance().post(new PointChangeEvent(me.point));

        TestServer.await(() -> NumberFormat.getInstance().format(me.point).equals(text(R.id.textViewPoint)));
    }

    @Test
    public void paidThePurchaseIsChargedOnTheServerAndThePointsGoUp() {
        InAppBillingService.setPaid(true);
        open();
        int points = me.point;

        grid.getChildAt(1).performClick();
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(payment).getLastIntentSenderRequest();
        // Hands the purchase result back with RESULT_OK, as the store would after a successful
        // purchase.
        shadowOf(payment).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK, InAppBillingService.purchaseResult());

        // The balance rises by 550, the amount of the second SKU, and the label shows it once the
        // server charge completes.
        TestServer.await(() -> NumberFormat.getInstance().format(points + 550).equals(text(R.id.textViewPoint)));
        assertEquals(points + 550, me.point);
        assertEquals(payment.getString(R.string.charging_complete), ShadowToast.getTextOfLatestToast());
    }
}
