package kr.pelvara.common.entity;

import android.content.Context;
import android.util.Log;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends org.a.a.b_2 {
    /**
     * When raising this, add a matching case in DatabaseUpgradeHelper.applyMigration so existing
     * databases receive the change.
     */
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.a.a.a.a_2 db, boolean ifNotExists) {
        // Each table is created independently, so the call order does not matter.
        AutoGreetingMessageDao.createTable(db, ifNotExists);
        RoomMessageDao.createTable(db, ifNotExists);
    }
    
    public static abstract class SchemaOpenHelper extends org.a.a.a.b_2 {
        public SchemaOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void a(org.a.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // A fresh install runs this without IF NOT EXISTS, since no tables exist yet. Upgrade
            // steps do not run on a fresh install.
            createAllTables(db, false);
        }
    }
    
    public DaoMaster(org.a.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        // Registers each DAO class. DaoSession looks up their configs by these same classes.
        a(AutoGreetingMessageDao.class);
        a(RoomMessageDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(a, org.a.a.b.d_2.Session, c);
    }
    
}
