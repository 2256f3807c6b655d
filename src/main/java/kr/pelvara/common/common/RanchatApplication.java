package kr.pelvara.common.common;

import com.crashlytics.android.a.u;

import kr.pelvara.common.entity.message.DatabaseHolder;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.extensions.PrefUtils;

/**
 * Application entry point. It performs one-time global setup before any screen starts.
 */
public class RanchatApplication extends androidx.k.b_2 {
    private ForegroundTracker foregroundTracker = new ForegroundTracker();

    public boolean isInForeground() {
        return foregroundTracker.isInForeground();
    }

    public boolean isInBackground() {
        return !isInForeground();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is registered first, so failures in the later setup steps can still be
        // captured.
        b.a.a.a.c_2.a(this, new com.crashlytics.android.a_2());
        b.a.a.a.c_2.a(this, new com.crashlytics.android.a.b_2());
        com.crashlytics.android.a.b_2.c().a(new u());

        // This must run before PrefUtils.init and anything else that reads
        // AppContext.getContext(), which stays null until it is set.
        AppContext.setContext(this);
        PrefUtils.init();
        MediaFileUtils.clearTempFiles();

        registerActivityLifecycleCallbacks(foregroundTracker);

        DatabaseHolder.INSTANCE.init(this);
    }
}
