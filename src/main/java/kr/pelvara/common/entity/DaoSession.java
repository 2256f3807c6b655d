/*
 * Builds one AutoGreetingMessageDao and one RoomMessageDao over a shared Database for a single
 * session. Each DAO gets its own copy of the registered configuration, with an identity scope of
 * the requested type. Both DAOs hold a reference back to this session. registerDao links each
 * entity class to its DAO so the base class's generic entity operations can dispatch to the right
 * one.
 */
package kr.pelvara.common.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig autoGreetingMessageDaoConfig;
    private final DaoConfig roomMessageDaoConfig;

    private final AutoGreetingMessageDao autoGreetingMessageDao;
    private final RoomMessageDao roomMessageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Works on a copy, clone(), of the registered config with the session type applied. A class
        // missing from the map would throw NullPointerException here.
        autoGreetingMessageDaoConfig = daoConfigMap.get(AutoGreetingMessageDao.class).clone();
        // Sets up the per-DAO cache for the chosen type; with the Session type, cached entities
        // belong to this session's DAO alone.
        autoGreetingMessageDaoConfig.initIdentityScope(type);

        roomMessageDaoConfig = daoConfigMap.get(RoomMessageDao.class).clone();
        roomMessageDaoConfig.initIdentityScope(type);

        autoGreetingMessageDao = new AutoGreetingMessageDao(autoGreetingMessageDaoConfig, this);
        roomMessageDao = new RoomMessageDao(roomMessageDaoConfig, this);

        registerDao(AutoGreetingMessage.class, autoGreetingMessageDao);
        registerDao(RoomMessage.class, roomMessageDao);
    }
    
    public AutoGreetingMessageDao getAutoGreetingMessageDao() {
        // Returns the same instance on every call for the life of the session.
        return autoGreetingMessageDao;
    }

    public RoomMessageDao getRoomMessageDao() {
        return roomMessageDao;
    }

}
