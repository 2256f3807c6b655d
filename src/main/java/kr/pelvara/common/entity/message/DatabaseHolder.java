/*
 * Opens the app's greenDAO database and shares one DaoSession with the message caches. The
 * database name is read from a string resource when the class loads, so AppContext must already
 * answer at that point. init then opens a writable database, builds a session and hands it to
 * RoomMessageCache and AutoGreetingMessageCache, whose queries cannot run before this.
 */
package kr.pelvara.common.entity.message;

import android.content.Context;

import kr.pelvara.common.R;
import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.entity.DaoMaster;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.entity.DatabaseUpgradeHelper;

import org.greenrobot.greendao.database.Database;
import org.jetbrains.annotations.NotNull;

public final class DatabaseHolder {

    /**
     * Declared before INSTANCE, so static initialisation reads the name first.
     */
    @SuppressWarnings({"StaticInitializerReferencesSubClass", "ConstantConditions"})
    private static final String dbName = AppContext.getString(R.string.db_name);

    public static final DatabaseHolder INSTANCE = new DatabaseHolder();

    @SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
    private static DaoSession daoSession;

    private DatabaseHolder() {
    }

    /**
     * Calling init again opens a new session and rebinds both caches to it.
     */
    public void init(@NotNull Context context) {
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(context, dbName);
        Database db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        // Both caches get the same session, and since their DAO fields are static this wiring is
        // global.
        RoomMessageCache.INSTANCE.init(daoSession);
        AutoGreetingMessageCache.INSTANCE.init(daoSession);
    }
}
