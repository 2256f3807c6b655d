/*
 * Ties the two DAOs to schema version 6. createAllTables builds both tables on a fresh database
 * through SchemaOpenHelper.onCreate. The constructor registers each DAO class, and the resulting
 * config map is handed to every DaoSession it creates.
 */
package kr.pelvara.common.entity;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 6): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 6;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AutoGreetingMessageDao.createTable(db, ifNotExists);
        RoomMessageDao.createTable(db, ifNotExists);
    }
    
    public static abstract class SchemaOpenHelper extends DatabaseOpenHelper {
        public SchemaOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means no IF NOT EXISTS, which holds here because onCreate runs only for a
            // database that has no schema yet.
            createAllTables(db, false);
        }
    }
    
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap. DaoSession looks both up by
        // class, so a DAO left out here breaks session creation.
        registerDaoClass(AutoGreetingMessageDao.class);
        registerDaoClass(RoomMessageDao.class);
    }

    public DaoSession newSession() {
        // IdentityScopeType.Session gives the session an entity cache, so loading the same key
        // twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
