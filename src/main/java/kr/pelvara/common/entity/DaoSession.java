package kr.pelvara.common.entity;

import java.util.Map;

public class DaoSession extends org.a.a.c_2 {

    private final org.a.a.c.a_2 autoGreetingMessageDaoConfig;
    private final org.a.a.c.a_2 roomMessageDaoConfig;

    private final AutoGreetingMessageDao autoGreetingMessageDao;
    private final RoomMessageDao roomMessageDao;

    public DaoSession(org.a.a.a.a_2 db, org.a.a.b.d_2 type, Map<Class<? extends org.a.a.a_2<?, ?>>, org.a.a.c.a_2>
            daoConfigMap) {
        super(db);

        // Works on a copy, a(), of the registered config with the session type applied. A class
        // missing from the map would throw NullPointerException here.
        autoGreetingMessageDaoConfig = daoConfigMap.get(AutoGreetingMessageDao.class).a();
        autoGreetingMessageDaoConfig.a(type);

        roomMessageDaoConfig = daoConfigMap.get(RoomMessageDao.class).a();
        roomMessageDaoConfig.a(type);

        autoGreetingMessageDao = new AutoGreetingMessageDao(autoGreetingMessageDaoConfig, this);
        roomMessageDao = new RoomMessageDao(roomMessageDaoConfig, this);

        // Maps each entity class to its DAO, so entity-level calls reach the right table.
        a(AutoGreetingMessage.class, autoGreetingMessageDao);
        a(RoomMessage.class, roomMessageDao);
    }
    
    public AutoGreetingMessageDao getAutoGreetingMessageDao() {
        return autoGreetingMessageDao;
    }

    public RoomMessageDao getRoomMessageDao() {
        return roomMessageDao;
    }

}
