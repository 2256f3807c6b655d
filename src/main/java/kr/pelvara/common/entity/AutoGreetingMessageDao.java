package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.a.a.g;

/**
 * DAO for table "auto_greeting_messages".
 */
public class AutoGreetingMessageDao extends org.a.a.a_2<AutoGreetingMessage, Long> {

    /**
     * Must match the table name used in createTable and in the version 6 step of
     * DatabaseUpgradeHelper.
     */
    public static final String TABLENAME = "auto_greeting_messages";

    /**
     * Properties of entity AutoGreetingMessage with their column names.
     */
    public static class Properties {
        /**
         * The ordinal (0, 1) is the cursor column offset. The statement bind index is the ordinal
         * plus one, so Id binds at 1 and Message at 2.
         */
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g Message = new g(1, String.class, "message", false, "message");
    }


    public AutoGreetingMessageDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db, boolean ifNotExists) {
        // With ifNotExists the CREATE is a no-op when the table already exists. Without it, the
        // call fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.a("CREATE TABLE " + constraint + "\"auto_greeting_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message\" TEXT);"); // 1: message
    }

    /** Library hook for binding an entity to a statement. */
    @Override
    protected void a(SQLiteStatement stmt, AutoGreetingMessage entity) {
        bindValues(stmt, entity);
    }

    /**
     * Fields that are null are left unbound, so SQLite stores NULL for them. With no id,
     * AUTOINCREMENT assigns one on insert.
     */
    protected final void bindValues(SQLiteStatement stmt, AutoGreetingMessage entity) {
        // Clears values left by the previous entity bound to a reused statement. Without this, a
        // null field would keep the old entity's value.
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

    /** Library hook for binding an entity to a statement. */
    @Override
    protected void a(org.a.a.a.c_2 stmt, AutoGreetingMessage entity) {
        bindValues(stmt, entity);
    }

    /**
     * Same bindings as the SQLiteStatement variant. Keep the two in step when columns change.
     */
    protected final void bindValues(org.a.a.a.c_2 stmt, AutoGreetingMessage entity) {
        stmt.c();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.a(2, message);
        }
    }

    /**
     * The offset is the first column of this entity in the row, so the key is read at offset + 0.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Library hook for reading the key column. */
    @Override
    public Long c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    /**
     * Argument order follows the column order. A NULL message is read back as null.
     */
    public AutoGreetingMessage readEntity(Cursor cursor, int offset) {
        AutoGreetingMessage entity = new AutoGreetingMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // message
        );
        return entity;
    }

    /** Library hook for reading an entity from a cursor row. */
    @Override
    public AutoGreetingMessage d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }
    
    /**
     * Writes the generated row id back into the entity, so a later update or delete can find its
     * row.
     */
    protected final Long updateKeyAfterInsert(AutoGreetingMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** Library hook called with the row id after an insert. */
    @Override
    protected Long a(AutoGreetingMessage entity, long rowId) {
        return updateKeyAfterInsert(entity, rowId);
    }
    
    public Long getKey(AutoGreetingMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Library hook for getting an entity's key. */
    @Override
    public Long b(AutoGreetingMessage entity) {
        return getKey(entity);
    }

    /**
     * Unlike getKey, this throws NullPointerException when the entity is null.
     */
    public boolean hasKey(AutoGreetingMessage entity) {
        return entity.getId() != null;
    }

    /** Library hook for checking whether an entity has a key. */
    @Override
    public boolean a(AutoGreetingMessage entity) {
        return hasKey(entity);
    }

    @Override    
    protected final boolean a() {
        return true;
    }
    
}
