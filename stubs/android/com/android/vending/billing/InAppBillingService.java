// Stand-in for the Play Store's in-app billing service (a host service of the Play Store app, which
// is not here): the service side of the billing AIDL interface IInAppBillingService that the anjlab
// client binds with the action com.android.vending.billing.InAppBillingService.BIND in the package
// com.android.vending. The launcher and tests register it with Robolectric. It lists a small
// catalogue and answers unpaid: no purchase is owned and a purchase never completes. Only a test's
// own call to setPaid(true) makes the store's purchase screen complete (purchaseResult()).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** The products the store sells for this app: id -> {type, price}. */
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
    /** The purchases owned: purchase token -> purchase data (JSON). */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean paid;
    private static JSONObject pending;

    static {
        CATALOGUE.put("point_100", new String[]{"inapp", "$0.99"});
        CATALOGUE.put("point_550", new String[]{"inapp", "$4.99"});
        CATALOGUE.put("premium_monthly", new String[]{"subs", "$2.99"});
    }

    /** For tests only: paid makes a purchase complete; unpaid (the default) forgets all purchases. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
        if (!isPaid) {
            owned.clear();
            pending = null;
        }
    }

    /**
     * What the store's purchase screen returns to the app for the purchase last started: the
     * purchase, now owned, when paid; null while unpaid, as that purchase never completes.
     */
    public static Intent purchaseResult() {
        if (!paid || pending == null) return null;
        JSONObject purchase = pending;
        pending = null;
        owned.put(purchase.optString("purchaseToken"), purchase);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = CATALOGUE.get(sku);
                if (product == null || !product[0].equals(type)) continue;
                details.add(json("productId", sku, "type", type, "price", product[1], "title", sku, "description", sku,
                        "price_currency_code", "USD").toString());
            }
            Bundle result = response(OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            String[] product = CATALOGUE.get(sku);
            if (product == null || !product[0].equals(type)) return response(ITEM_UNAVAILABLE);
            for (JSONObject purchase : owned.values()) {
                if (sku.equals(purchase.optString("productId"))) return response(ITEM_ALREADY_OWNED);
            }
            // The store's purchase screen; only paid does it come back with a purchase.
            pending = paid ? json("orderId", "GPA." + UUID.randomUUID(), "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                    "purchaseToken", UUID.randomUUID().toString(), "autoRenewing", "subs".equals(type)) : null;
            Bundle result = response(OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                    new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (JSONObject purchase : owned.values()) {
                String[] product = CATALOGUE.get(purchase.optString("productId"));
                if (!product[0].equals(type)) continue;
                skus.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add("");
            }
            Bundle result = response(OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            JSONObject purchase = owned.get(purchaseToken);
            if (purchase == null || !"inapp".equals(CATALOGUE.get(purchase.optString("productId"))[0])) return ITEM_NOT_OWNED;
            owned.remove(purchaseToken);
            return OK;
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return OK;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            return getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
