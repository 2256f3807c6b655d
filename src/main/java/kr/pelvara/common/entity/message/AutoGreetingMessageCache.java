/*
 * Stores and reads auto-greeting message texts through a greenDAO DAO kept in a static field. The
 * single INSTANCE is bound to the database by init, which must run before loadAll, deleteById or
 * addMessage, because each of them calls the DAO directly.
 */
package kr.pelvara.common.entity.message;

import java.util.List;

import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.AutoGreetingMessageDao;
import kr.pelvara.common.entity.DaoSession;

import org.jetbrains.annotations.NotNull;

public final class AutoGreetingMessageCache {

    public static final AutoGreetingMessageCache INSTANCE = new AutoGreetingMessageCache();

    /**
     * Static and assigned only in init; until then it is null, so the other three methods would
     * throw NullPointerException.
     */
    @SuppressWarnings("CanBeFinal")
    private static AutoGreetingMessageDao autoGreetingMessageDao;

    private AutoGreetingMessageCache() {
    }

    @NotNull
    public List<AutoGreetingMessage> loadAll() {
        // Rows come back in ascending Id order; an empty table yields an empty list.
        return autoGreetingMessageDao.queryBuilder()
                .orderAsc(
                        AutoGreetingMessageDao.Properties.Id
                )
                .list();
    }

    public void deleteById(long id) {
        autoGreetingMessageDao.deleteByKey(id);
    }

    public void addMessage(@NotNull String message) {
        // Only the message text is set before the insert.
        AutoGreetingMessage entity = new AutoGreetingMessage();
        entity.setMessage(message);
        autoGreetingMessageDao.insert(entity);
    }

    public void init(@NotNull DaoSession daoSession) {
        autoGreetingMessageDao = daoSession.getAutoGreetingMessageDao();
    }
}
