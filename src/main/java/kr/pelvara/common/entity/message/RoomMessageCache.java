/*
 * Keeps chat messages per room in a local greenDAO table and answers per-room queries on it.
 * Messages arrive either as the app's own Message objects through insertMessage or
 * insertCurrentRoomMessage, or as push payloads through handleFcmMessage, which stores chat
 * messages and turns read receipts into read flags on the user's own messages. Reads page through
 * a room newest first by SendAt, and removal works for one room or for every room outside a kept
 * list. All methods use the static DAO that init sets from the session DatabaseHolder creates.
 */
package kr.pelvara.common.entity.message;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.DaoSession;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.entity.RoomMessageDao;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.room.RoomMessageDto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoomMessageCache {

    public static final RoomMessageCache INSTANCE = new RoomMessageCache();

    /**
     * Null until init runs; being static, it is shared by every use of the class.
     */
    @SuppressWarnings("CanBeFinal")
    private static RoomMessageDao roomMessageDao;

    private RoomMessageCache() {
    }

    // Marks the room's own unread messages sent before the given time as read.
    private void markOwnMessagesRead(Long roomId, @NotNull Date before) {
        if (roomId == null)
            return;

        // The where calls are combined with AND: same room, sent strictly before the cutoff, still
        // unread, and one of the five listed ME_ types; rows of any other type keep their flag.
        List<RoomMessage> list = roomMessageDao
                .queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .where(RoomMessageDao.Properties.SendAt.lt(before))
                .where(RoomMessageDao.Properties.Read.eq(Boolean.FALSE))
                .where(RoomMessageDao.Properties.Type.in(Message.MessageType.ME_AUDIO, Message.MessageType.ME_IMAGE,
                        Message.MessageType.ME_IMAGE_TIME_OUT, Message.MessageType.ME_VIDEO,
                        Message.MessageType.ME_TEXT))
                .list();
        for (RoomMessage entity : list) {
            entity.setRead(true);
        }
        // One transaction writes every flipped row; when the query found nothing, no row changes.
        roomMessageDao.updateInTx(list);
    }

    /**
     * Deletes the stored messages of every room not among the given ones and returns how many
     * rooms had any, not how many messages were removed.
     */
    public int removeMessagesOfOtherRooms(@NotNull List<Long> roomIds) {
        // Matches rows whose RoomId is not in the kept list.
        List<RoomMessage> messages = roomMessageDao
                .queryBuilder()
                .where(
                        RoomMessageDao.Properties.RoomId
                                .notIn(roomIds)
                )
                .list();

        // The grouping only feeds the count: kept rooms [1, 2] with two messages in room 3 and one
        // in room 5 give {3: two rows, 5: one row}, so 2 is returned.
        Map<Long, List<RoomMessage>> messagesByRoom = new LinkedHashMap<>();
        for (RoomMessage element : messages) {
            Long key = element.getRoomId();
            List<RoomMessage> list = messagesByRoom.get(key);
            if (list == null) {
                list = new ArrayList<>();
                messagesByRoom.put(key, list);
            }
            list.add(element);
        }

        // Delete the messages on a background thread.
        if (!messages.isEmpty()) {
            // The method returns without waiting for this thread, so a query made right after the
            // call may still see these rows.
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    roomMessageDao.deleteInTx(messages);
                }
            });
            thread.start();
        }

        return messagesByRoom.keySet().size();
    }

    @NotNull
    public List<RoomMessage> getLatestMessages(
            @Nullable Long roomId, int limit
    ) {
        // A null room gives an immutable empty list without querying.
        if (roomId == null)
            return CollectionsKt.emptyList();

        // Newest first by SendAt, at most limit rows: with 50 stored messages and limit 20, only
        // the 20 most recent come back.
        return roomMessageDao
                .queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .orderDesc(RoomMessageDao.Properties.SendAt)
                .limit(limit)
                .list();
    }

    @NotNull
    public List<RoomMessage> getMessagesFromId(
            @Nullable Long roomId, @Nullable Long messageId,
            int limit
    ) {
        // Either id missing yields an empty list.
        if (roomId == null || messageId == null)
            return CollectionsKt.emptyList();

        // Only rows older than messageId (smaller Id), newest first, for paging back from a known
        // message.
        return roomMessageDao
                .queryBuilder()
                .where(RoomMessageDao.Properties.RoomId.eq(roomId))
                .where(RoomMessageDao.Properties.Id.lt(messageId))
                .orderDesc(RoomMessageDao.Properties.SendAt)
                .limit(limit)
                .list();
    }

    @Nullable
    public RoomMessage getLastMessage(@Nullable Long roomId) {
        // Newest message, or null when the room has none or there is no room.
        if (roomId == null)
            return null;

        // limit(1) keeps unique() to at most one row, so it returns that row or null.
        return roomMessageDao
                .queryBuilder()
                .where(
                        RoomMessageDao.Properties.RoomId.eq(roomId)
                )
                .orderDesc(
                        RoomMessageDao.Properties.SendAt
                )
                .limit(1)
                .unique();
    }

    public void insertMessage(
            @Nullable Long roomId, @NotNull Message chatMessage
    ) {
        if (roomId == null)
            return;

        // Only room id, content, type, Twilio room name, media, read flag and send time are copied
        // from the Message.
        RoomMessage entity = new RoomMessage();
        entity.setRoomId(roomId);
        entity.setMessage(chatMessage.getContent());
        entity.setType(chatMessage.getType());
        entity.setTwilioRoomName(chatMessage.getTwilioRoomName());
        MediaEntity media = chatMessage.getMediaEntity();
        // Media is stored as a DTO with its path, thumbnail path (null when it has none) and size.
        if (media != null) {
            RoomMessageDto.MediaDto mediaDto = new RoomMessageDto.MediaDto(media.getPath(), media.getThumbPath(), media.getWidth(), media.getHeight());
            entity.setMedia(mediaDto);
        }
        // New messages always start unread; markOwnMessagesRead later flips the user's own ones.
        entity.setRead(false);
        entity.setSendAt(chatMessage.getSentAt());

        // insertOrReplace overwrites a row with the same key instead of failing on it.
        roomMessageDao.insertOrReplace(entity);
    }

    public void insertCurrentRoomMessage(@NotNull Message chatMessage) {
        // The room comes from AppSettings; when that returns null, insertMessage stores nothing.
        insertMessage(
                AppSettings.getCurrentRoomId(), chatMessage
        );
    }

    public void init(@NotNull DaoSession daoSession) {
        // Must run before any other method here, since each of them uses the DAO.
        roomMessageDao = daoSession.getRoomMessageDao();
    }

    public void updateMessage(@NotNull RoomMessage message) {
        // insertOrReplace makes this an upsert, so edits to a loaded entity overwrite its stored
        // row.
        roomMessageDao.insertOrReplace(message);
    }

    public void handleFcmMessage(AbstractFcmDto fcmDto) {
        // Payloads without a room are dropped, since both branches below need a room id.
        if (fcmDto == null || fcmDto.getRoomId() == null) {
            return;
        }

        if (fcmDto instanceof ReadMessageFcmDto) {
            // The cutoff is the device's current time, so every qualifying own message sent before
            // this point becomes read.
            markOwnMessagesRead(fcmDto.getRoomId(), new Date());
        }
        else if (fcmDto instanceof TextMessageFcmDto ||
            fcmDto instanceof VideoMessageFcmDto ||
            fcmDto instanceof AudioMessageFcmDto ||
            fcmDto instanceof ImageTimeoutMessageFcmDto ||
            fcmDto instanceof FaceTalkMessageFcmDto ||
            fcmDto instanceof VoiceTalkMessageFcmDto ||
            fcmDto instanceof ImageMessageFcmDto) {

            // Each listed payload type supplies its own Message; payload types not listed here are
            // ignored.
            Message chatMessage = fcmDto.getChatMessage();
            RoomMessageCache.INSTANCE.insertMessage(
                fcmDto.getRoomId(), chatMessage
            );
        }
    }

    @Nullable
    public RoomMessage getSystemMessage(@Nullable Long roomId) {
        // Both conditions must hold; no ordering is applied, and limit(1) keeps unique() to a
        // single row or null.
        return roomMessageDao
                .queryBuilder()
                .where(
                        RoomMessageDao.Properties.RoomId.eq(roomId),
                        RoomMessageDao.Properties.Type.eq(Message.MessageType.SYSTEM)
                )
                .limit(1)
                .unique();
    }

    public void deleteMessagesInRoom(@Nullable Long roomId) {
        // Runs synchronously on the calling thread, unlike removeMessagesOfOtherRooms.
        if (roomId == null)
            return;

        // Loads all of the room's rows, then removes them in one transaction.
        List<RoomMessage> messages = roomMessageDao
                .queryBuilder().where(RoomMessageDao.Properties.RoomId.eq(roomId)).list();
        roomMessageDao.deleteInTx(messages);
    }
}
