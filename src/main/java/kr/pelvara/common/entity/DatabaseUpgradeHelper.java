/*
 * Upgrades an existing database step by step. onUpgrade walks each version after oldVersion up to
 * newVersion and runs the single statement that version adds. A fresh database skips this path and
 * gets its schema from onCreate instead.
 */
package kr.pelvara.common.entity;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

public class DatabaseUpgradeHelper extends DaoMaster.SchemaOpenHelper {

    public DatabaseUpgradeHelper(Context context, String name) {
        super(context, name);
    }

    /** Applies the schema change introduced in the given version, if any. */
    private void applyMigration(Database db, int version) {
        String query;
        switch (version) {
            case 2:
                query = "CREATE INDEX IDX_room_messages_read ON \"room_messages\" (\"read\" ASC);";
                break;
            case 3:
                query = "ALTER TABLE \"room_messages\" ADD COLUMN \"twilio_room_name\" TEXT NULL";
                break;
            case 5:
                query = "CREATE INDEX IDX_room_messages_room_id_type ON \"room_messages\" (\"room_id\" ASC,\"type\" ASC);";
                break;
            case 6:
                query = "CREATE TABLE IF NOT EXISTS \"auto_greeting_messages\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"message\" TEXT);";
                break;
            default:
                // Versions with no schema change here, such as 1 and 4, run nothing.
                return;
        }
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // Example: upgrading from 2 to 6 runs versions 3, 5 and 6. That adds the room-name column,
        // the room_id/type index and the auto-greeting table; version 4 falls to the default case.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            applyMigration(db, i);
        }
    }

}
