/*
 * Checks PremiumSubscriptionActivity for a user whose monthly subscription was charged on the test
 * server. The screen shows the store price and a renewal line, and its buttons start the payment
 * screen and the store's subscriptions page. Teardown destroys the activity and clears the premium
 * flag that the charge set on the signed-in user.
 */
package kr.pelvara.common.setting.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.pelvara.common.R;
import kr.pelvara.common.TestServer;
import kr.pelvara.common.Taps;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.run.PlayStore;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumSubscriptionActivityTest {
    private ChatServer.User me;
    private ActivityController<PremiumSubscriptionActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        // The charge sets this flag on the server's user; clearing it keeps other tests
        // non-premium.
        me.premium = false;
    }

    @Test
    public void anActiveSubscriptionShowsItsRenewalTheStorePriceAndLeadsToPayment() {
        TestServer.get();
        me = Taps.signedIn();
        // Charges premium_monthly with a purchase token made unique by nanoTime; blockingAwait
        // waits for the server to answer.
        ChattingApiProvider.getChattingApi().chargePayment("premium_monthly",
                "{\"productId\":\"premium_monthly\",\"purchaseToken\":\"token-" + System.nanoTime() + "\"}").blockingAwait();
        // Installed before the activity is built, so it is already present at the first lifecycle
        // step.
        PlayStore.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup();
        PremiumSubscriptionActivity premium = controller.get();
        TextView price = premium.findViewById(R.id.textViewSubscribePrice);
        TextView renewal = premium.findViewById(R.id.textViewPremiumExtraDescription);

        // The test waits until both views are shown.
        TestServer.await(() -> price.getVisibility() == View.VISIBLE && renewal.getVisibility() == View.VISIBLE);
        // The catalogue price of premium_monthly with a per-month suffix.
        assertEquals("$2.99/month", price.getText().toString());
        assertTrue(renewal.getText().toString().startsWith("Renews on "));
        // me.premium is the server's flag, set to true by the charge.
        assertTrue(me.premium);

        premium.findViewById(R.id.buttonSubscribePremium).performClick();
        // The subscribe button starts PaymentActivity.
        assertEquals(PaymentActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        premium.findViewById(R.id.layoutPremiumSubscriptionInfo).performClick();
        // The info row starts an intent whose data is the store's subscriptions page.
        Intent store = shadowOf(premium).getNextStartedActivity();
        assertEquals("http://play.google.com/store/account/subscriptions", store.getDataString());
    }
}
