/*
 * Application entry point. It starts crash reporting and analytics and logs a login event. It then
 * publishes itself through AppContext before PrefUtils and MediaFileUtils run, registers the
 * foreground tracker for activity callbacks, and initializes the database holder.
 */
package kr.pelvara.common.common;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import androidx.multidex.MultiDexApplication;

import io.fabric.sdk.android.Fabric;

import kr.pelvara.common.entity.message.DatabaseHolder;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.extensions.PrefUtils;

public class RanchatApplication extends MultiDexApplication {
    private ForegroundTracker foregroundTracker = new ForegroundTracker();

    /**
     * Delegates to the tracker, which receives lifecycle callbacks only after onCreate registers
     * it.
     */
    public boolean isInForeground() {
        return foregroundTracker.isInForeground();
    }

    public boolean isInBackground() {
        return !isInForeground();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Answers.getInstance().logLogin(new LoginEvent());

        AppContext.setContext(this);
        PrefUtils.init();
        MediaFileUtils.clearTempFiles();

        registerActivityLifecycleCallbacks(foregroundTracker);

        DatabaseHolder.INSTANCE.init(this);
    }
}
