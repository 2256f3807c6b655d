/*
 * Maps AutoGreetingMessage objects to the two-column auto_greeting_messages table for greenDAO.
 * createTable issues the DDL. The bindValues overloads copy an entity's fields into statement
 * parameters by 1-based index. The readKey and readEntity methods read a cursor row back using
 * 0-based column offsets in the same order. After an insert, updateKeyAfterInsert stores the
 * SQLite row id in the entity, which makes hasKey true and lets getKey find the row for later
 * updates or deletes.
 */
package kr.pelvara.common.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;


/**
 * DAO for table "auto_greeting_messages".
 */
public class AutoGreetingMessageDao extends AbstractDao<AutoGreetingMessage, Long> {

    public static final String TABLENAME = "auto_greeting_messages";

    /**
     * Properties of entity AutoGreetingMessage with their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Message = new Property(1, String.class, "message", false, "message");
    }


    public AutoGreetingMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails if the table already exists; that is how
        // DaoMaster's onCreate calls it for a new database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"auto_greeting_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message\" TEXT);"); // 1: message
    }


    protected final void bindValues(SQLiteStatement stmt, AutoGreetingMessage entity) {
        // The same compiled statement can be bound again for another entity, so it is cleared
        // first; otherwise a field skipped below as null would carry over the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so the AUTOINCREMENT primary key makes SQLite assign
        // the next id; a non-null id is written as that exact key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
    }


    protected final void bindValues(DatabaseStatement stmt, AutoGreetingMessage entity) {
        // Same bindings as the SQLiteStatement overload above; both must stay in step with each
        // other and with the column order in createTable.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(2, message);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    


    /**
     * offset is the cursor index of this entity's first column, so id is read at offset and
     * message at offset + 1; a NULL column becomes a null field.
     */
    public AutoGreetingMessage readEntity(Cursor cursor, int offset) {
        AutoGreetingMessage entity = new AutoGreetingMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // message
        );
        return entity;
    }

    /** Reads a row into an existing entity. */
    @Override
    public void readEntity(Cursor cursor, AutoGreetingMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    
    protected final Long updateKeyAfterInsert(AutoGreetingMessage entity, long rowId) {
        // rowId is the key SQLite gave the new row; writing it into the entity makes hasKey true
        // from then on.
        entity.setId(rowId);
        return rowId;
    }

    
    public Long getKey(AutoGreetingMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }


    public boolean hasKey(AutoGreetingMessage entity) {
        return entity.getId() != null;
    }


    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
