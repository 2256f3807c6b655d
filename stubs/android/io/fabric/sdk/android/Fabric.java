// Stand-in for Fabric (crash-reporting host service, not served here): keeps the kits it is given
// and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    public static void with(Context context, Kit... given) {
        for (Kit kit : given) {
            kits.add(kit);
        }
    }

    public static boolean isInitialized() {
        return !kits.isEmpty();
    }
}
