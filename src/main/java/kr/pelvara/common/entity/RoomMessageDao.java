package kr.pelvara.common.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import kr.pelvara.common.room.RoomMessageDto;

import org.a.a.g;

/**
 * DAO for table "room_messages".
 */
public class RoomMessageDao extends org.a.a.a_2<RoomMessage, Long> {

    /**
     * Must match the table name used in createTable and in the DatabaseUpgradeHelper queries.
     */
    public static final String TABLENAME = "room_messages";

    /**
     * Properties of entity RoomMessage with their column names.
     */
    public static class Properties {
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g RoomId = new g(1, Long.class, "roomId", false, "room_id");
        public final static g Message = new g(2, String.class, "message", false, "message");
        public final static g Type = new g(3, String.class, "type", false, "type");
        public final static g Media = new g(4, String.class, "media", false, "media");
        /**
         * Stored as INTEGER 1 or 0, not as a SQLite boolean.
         */
        public final static g Read = new g(5, boolean.class, "read", false, "read");
        /**
         * The property is sendAt, but the column is sent_at.
         */
        public final static g SendAt = new g(6, Date.class, "sendAt", false, "sent_at");
        public final static g TwilioRoomName = new g(7, String.class, "twilioRoomName", false, "twilio_room_name");
    }

    /**
     * The type is stored as the enum constant name, and the media as Gson JSON.
     */
    private final RoomMessage.MessageTypeConverter typeConverter = new RoomMessage.MessageTypeConverter();
    private final RoomMessage.MediaConverter mediaConverter = new RoomMessage.MediaConverter();

    public RoomMessageDao(org.a.a.c.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.a.a.a.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals and readEntity offsets. room_id, type
        // and read are NOT NULL.
        db.a("CREATE TABLE " + constraint + "\"room_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"room_id\" INTEGER NOT NULL ," + // 1: roomId
                "\"message\" TEXT," + // 2: message
                "\"type\" TEXT NOT NULL ," + // 3: type
                "\"media\" TEXT," + // 4: media
                "\"read\" INTEGER NOT NULL ," + // 5: read
                "\"sent_at\" INTEGER," + // 6: sendAt
                "\"twilio_room_name\" TEXT);"); // 7: twilioRoomName
        // The read index and the room_id/type index are also created by upgrade steps 2 and 5.
        // Their names and definitions must stay identical in both places.
        db.a("CREATE INDEX " + constraint + "IDX_room_messages_room_id_sent_at_read ON \"room_messages\"" +
                " (\"room_id\" ASC,\"sent_at\" ASC,\"read\" ASC);");
        db.a("CREATE INDEX " + constraint + "IDX_room_messages_read ON \"room_messages\"" +
                " (\"read\" ASC);");
        db.a("CREATE INDEX " + constraint + "IDX_room_messages_room_id_type ON \"room_messages\"" +
                " (\"room_id\" ASC,\"type\" ASC);");
    }

    /** Library hook for binding an entity to a statement. */
    @Override
    protected void a(SQLiteStatement stmt, RoomMessage entity) {
        bindValues(stmt, entity);
    }

    protected final void bindValues(SQLiteStatement stmt, RoomMessage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getRoomId is unboxed here, so a null roomId throws NullPointerException before any
        // insert.
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        // A null type throws in toName. Renaming an enum constant leaves old rows unreadable,
        // because fromName uses valueOf.
        stmt.bindString(4, typeConverter.toName(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.bindString(5, mediaConverter.toJson(media));
        }
        // true binds as 1 and false as 0. readEntity treats any nonzero value as true.
        stmt.bindLong(6, entity.isRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            // Stored as epoch milliseconds, for example new Date(1000L) is stored as 1000.
            // readEntity rebuilds the Date from the same value.
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }

    /** Library hook for binding an entity to a statement. */
    @Override
    protected void a(org.a.a.a.c_2 stmt, RoomMessage entity) {
        bindValues(stmt, entity);
    }

    /**
     * Same bindings as the SQLiteStatement variant. Keep the two in step when columns change.
     */
    protected final void bindValues(org.a.a.a.c_2 stmt, RoomMessage entity) {
        stmt.c();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.a(1, id);
        }
        stmt.a(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.a(3, message);
        }
 
        stmt.a(4, typeConverter.toName(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.a(5, mediaConverter.toJson(media));
        }
        stmt.a(6, entity.isRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            stmt.a(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.a(8, twilioRoomName);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** Library hook for reading the key column. */
    @Override
    public Long c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    /**
     * roomId, type and read are read without null checks, because their columns are NOT NULL.
     * Media is parsed from JSON only when present.
     */
    public RoomMessage readEntity(Cursor cursor, int offset) {
        RoomMessage entity = new RoomMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // roomId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message
            typeConverter.fromName(cursor.getString(offset + 3)), // type
            cursor.isNull(offset + 4) ? null : mediaConverter.fromJson(cursor.getString(offset + 4)), // media
            cursor.getShort(offset + 5) != 0, // read
            cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)), // sendAt
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // twilioRoomName
        );
        return entity;
    }

    /** Library hook for reading an entity from a cursor row. */
    @Override
    public RoomMessage d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }
    
    /**
     * Writes the generated row id back into the entity for later updates.
     */
    protected final Long updateKeyAfterInsert(RoomMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** Library hook called with the row id after an insert. */
    @Override
    protected Long a(RoomMessage entity, long rowId) {
        return updateKeyAfterInsert(entity, rowId);
    }
    
    public Long getKey(RoomMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** Library hook for getting an entity's key. */
    @Override
    public Long b(RoomMessage entity) {
        return getKey(entity);
    }

    /**
     * Throws NullPointerException on a null entity, unlike getKey.
     */
    public boolean hasKey(RoomMessage entity) {
        return entity.getId() != null;
    }

    /** Library hook for checking whether an entity has a key. */
    @Override
    public boolean a(RoomMessage entity) {
        return hasKey(entity);
    }

    @Override    
    protected final boolean a() {
        return true;
    }
    
}
