/*
 * Maps RoomMessage objects to the eight-column room_messages table for greenDAO. createTable
 * creates the table and three indexes. The bindValues overloads write an entity into statement
 * parameters 1 to 8, and the readEntity overloads read cursor columns offset to offset + 7, both
 * in createTable's column order. Values with no direct SQL type are converted in transit. The type
 * goes through the enum-name converter, the media through the Gson converter, read becomes 1 or 0,
 * and sendAt becomes epoch milliseconds.
 */
package kr.pelvara.common.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import kr.pelvara.common.room.RoomMessageDto;


/**
 * DAO for table "room_messages".
 */
public class RoomMessageDao extends AbstractDao<RoomMessage, Long> {

    public static final String TABLENAME = "room_messages";

    /**
     * Properties of entity RoomMessage with their column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RoomId = new Property(1, Long.class, "roomId", false, "room_id");
        public final static Property Message = new Property(2, String.class, "message", false, "message");
        /**
         * Declared as String because the column holds the converted enum name; Media likewise
         * holds JSON text.
         */
        public final static Property Type = new Property(3, String.class, "type", false, "type");
        public final static Property Media = new Property(4, String.class, "media", false, "media");
        public final static Property Read = new Property(5, boolean.class, "read", false, "read");
        /**
         * The Java property sendAt is stored in the column sent_at, and queries built from this
         * Property use the column name.
         */
        public final static Property SendAt = new Property(6, Date.class, "sendAt", false, "sent_at");
        public final static Property TwilioRoomName = new Property(7, String.class, "twilioRoomName", false, "twilio_room_name");
    }

    /**
     * Each DAO has its own converter instances; they hold no per-instance state beyond the static
     * Gson.
     */
    private final RoomMessage.MessageTypeConverter typeConverter = new RoomMessage.MessageTypeConverter();
    private final RoomMessage.MediaConverter mediaConverter = new RoomMessage.MediaConverter();

    public RoomMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is put into each CREATE INDEX below, giving CREATE INDEX IF NOT EXISTS
        // when ifNotExists is true.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"room_messages\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"room_id\" INTEGER NOT NULL ," + // 1: roomId
                "\"message\" TEXT," + // 2: message
                "\"type\" TEXT NOT NULL ," + // 3: type
                "\"media\" TEXT," + // 4: media
                "\"read\" INTEGER NOT NULL ," + // 5: read
                "\"sent_at\" INTEGER," + // 6: sendAt
                "\"twilio_room_name\" TEXT);"); // 7: twilioRoomName
        // SQLite can use this index for lookups on room_id alone or room_id with sent_at, but not
        // on sent_at alone. The other two indexes match the ones DatabaseUpgradeHelper adds at
        // versions 2 and 5.
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_room_id_sent_at_read ON \"room_messages\"" +
                " (\"room_id\" ASC,\"sent_at\" ASC,\"read\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_read ON \"room_messages\"" +
                " (\"read\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_room_messages_room_id_type ON \"room_messages\"" +
                " (\"room_id\" ASC,\"type\" ASC);");
    }


    protected final void bindValues(SQLiteStatement stmt, RoomMessage entity) {
        // Cleared first so the optional columns skipped below bind NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // roomId is unboxed for bindLong, so a null room id throws NullPointerException; the
        // column is also NOT NULL.
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        // Always bound because the type column is NOT NULL; toName throws on a null type.
        stmt.bindString(4, typeConverter.toName(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.bindString(5, mediaConverter.toJson(media));
        }
        // Example: read true stores 1 and false stores 0; readEntity turns any non-zero value back
        // into true.
        stmt.bindLong(6, entity.isRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            // getTime gives milliseconds since the epoch, and readEntity rebuilds the Date from
            // that long, so the value round-trips exactly.
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }


    protected final void bindValues(DatabaseStatement stmt, RoomMessage entity) {
        // Mirror of the SQLiteStatement overload for greenDAO's Database statements; keep the two
        // identical, parameter for parameter.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRoomId());
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        stmt.bindString(4, typeConverter.toName(entity.getType()));
 
        RoomMessageDto.MediaDto media = entity.getMedia();
        if (media != null) {
            stmt.bindString(5, mediaConverter.toJson(media));
        }
        stmt.bindLong(6, entity.isRead() ? 1L: 0L);
 
        Date sendAt = entity.getSendAt();
        if (sendAt != null) {
            stmt.bindLong(7, sendAt.getTime());
        }
 
        String twilioRoomName = entity.getTwilioRoomName();
        if (twilioRoomName != null) {
            stmt.bindString(8, twilioRoomName);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    


    public RoomMessage readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; with offset 0, the media JSON
        // is at column 4 and sent_at at column 6. Nullable columns map NULL to null, while
        // room_id, type and read are read directly because their columns are NOT NULL.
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

    /** Reads a row into an existing entity, with the same offsets as readEntity above. */
    @Override
    public void readEntity(Cursor cursor, RoomMessage entity, int offset) {
        // Overwrites every field, so none of the entity's previous state survives except what this
        // row holds; an unknown type name throws here as in the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRoomId(cursor.getLong(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(typeConverter.fromName(cursor.getString(offset + 3)));
        entity.setMedia(cursor.isNull(offset + 4) ? null : mediaConverter.fromJson(cursor.getString(offset + 4)));
        entity.setRead(cursor.getShort(offset + 5) != 0);
        entity.setSendAt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setTwilioRoomName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    
    protected final Long updateKeyAfterInsert(RoomMessage entity, long rowId) {
        // rowId is the _id SQLite assigned when the bound id was NULL, or the explicit id
        // otherwise; storing it lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    
    public Long getKey(RoomMessage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }


    public boolean hasKey(RoomMessage entity) {
        // Unlike getKey, this dereferences entity, so entity must not be null.
        return entity.getId() != null;
    }


    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
