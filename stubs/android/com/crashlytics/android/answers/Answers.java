// Stand-in for Crashlytics Answers (analytics host service, not served here): keeps the events it
// is given in memory and sends nothing.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers instance = new Answers();
    private final List<Object> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        events.add(event);
    }

    public void logPurchase(PurchaseEvent event) {
        events.add(event);
    }
}
