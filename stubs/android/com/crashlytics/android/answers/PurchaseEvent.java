// Stand-in for Crashlytics Answers' purchase event (analytics host service, not served here).
package com.crashlytics.android.answers;

public class PurchaseEvent {
    private String itemId;

    public PurchaseEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }
}
