/*
 * Static Context helpers for toasts, colors, Google Play services status and the running app's own
 * package version. Each toast overload has a $default twin that applies the short duration when
 * the caller omits it, then delegates to that overload.
 */
package kr.pelvara.common.extensions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

public final class ContextExtensionsKt {
    public static final int getColor(Context context, int colorRes) {
        // ContextCompat picks the platform call that fits the device's API level.
        return ContextCompat.getColor(context, colorRes);
    }

    public static final void showToast(Context context, int messageRes, int duration) {
        Toast.makeText(context, messageRes, duration).show();
    }

    // Kotlin default argument: bit 2 of mask selects the short duration.
    public static void showToast$default(Context context, int messageRes, int duration, int mask, Object marker) {
        if ((mask & 2) != 0) {
            duration = Toast.LENGTH_SHORT;
        }
        ContextExtensionsKt.showToast(context, messageRes, duration);
    }

    public static final void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Uses the same mask rule as the resource-id variant; marker is never read.
     */
    public static void showToast$default(Context context, String message, int duration, int mask, Object marker) {
        if ((mask & 2) != 0) {
            duration = Toast.LENGTH_SHORT;
        }
        ContextExtensionsKt.showToast(context, message, duration);
    }

    public static final boolean isAvailablePlayStore(Context context) {
        // Returns true only when the call yields SUCCESS; any other status counts as unavailable.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static final String getVersionName(Context context) {
        try {
            // Reads the running app's own package info with flags 0.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers get an empty string, not an exception, when the lookup fails.
            return "";
        }
    }

    public static final int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 marks a failed lookup, so callers cannot tell it apart from a real version code of
            // 0.
            return 0;
        }
    }
}
