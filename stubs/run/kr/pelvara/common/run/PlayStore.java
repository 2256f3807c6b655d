// The Play Store on the device that Robolectric plays: registers the stand-in billing service
// (stubs/android com.android.vending.billing.InAppBillingService) for the intent the billing
// client binds, so that the client finds it and binds to it. Used by the launcher and by tests.
package kr.pelvara.common.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;

public final class PlayStore {
    private PlayStore() {
    }

    public static void install(Application application) {
        Intent bind = new Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = InAppBillingService.PACKAGE;
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
        // The service is created here once and every bind gets this binder; on a device, binding
        // creates it.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }
}
