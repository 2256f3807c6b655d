// Part of the stand-in chat server (see ChatServer): matching two waiting users, the random chat's
// messages, typing and read marks as pushes to the other user, leaving, reports, friend rooms'
// creation and count, mail, the country and the end of a call.
package kr.pelvara.common.server;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kr.pelvara.common.server.ChatServer.HttpError;
import kr.pelvara.common.server.ChatServer.Mail;
import kr.pelvara.common.server.ChatServer.Match;
import kr.pelvara.common.server.ChatServer.Request;
import kr.pelvara.common.server.ChatServer.Room;
import kr.pelvara.common.server.ChatServer.User;

final class ChatEndpoints {
    /** A friend room beyond this many costs points to users without premium. */
    static final int FREE_ROOMS = 3;
    static final int ROOM_PRICE = 30;
    static final int MAIL_PRICE = 10;

    private ChatEndpoints() {
    }

    static void register(ChatServer server) {
        server.route("POST", "/api/v3/connect", r -> connect(server, r));
        server.route("POST", "/api/v2/disconnect", r -> {
            disconnect(server, r.me());
            return null;
        });
        server.route("POST", "/api/v2/typing", r -> {
            server.push(recipient(server, r.field("fcmOtherToken")), "TYPING", r.me(), "roomId", r.field("roomId"));
            return null;
        });
        server.route("POST", "/api/v3/text-message/send", r -> {
            Map<?, ?> form = r.json(Map.class);
            User to = recipient(server, (String) form.get("fcmOtherToken"));
            server.push(to, "MESSAGE", r.me(), "message", form.get("message"), "roomId", roomId(form.get("roomId")));
            return null;
        });
        server.route("POST", "/api/v1/read-message", r -> {
            User other = server.userById(r.longField("otherUserId"));
            if (other == null) throw new HttpError(404, "No such user.");
            server.push(other, "READ_MESSAGE", r.me(), "roomId", r.field("roomId"));
            return null;
        });
        server.route("GET", "/api/v2/country/me", r -> Collections.singletonMap("countryCode", r.me().countryCode));
        server.route("POST", "/api/v3/report", r -> {
            server.reports.add(new String[]{String.valueOf(r.me().ranchatUserId), r.field("otherUserId"), r.field("reasonType"), r.field("reasonDetail")});
            return null;
        });
        server.route("GET", "/api/v1/rooms/count", r -> server.rooms.stream().filter(room -> room.has(r.me().ranchatUserId)).count());
        server.route("POST", "/api/v1/rooms", r -> createRoom(server, r));
        server.route("POST", "/api/v2/messages", r -> sendMail(server, r));
        server.route("POST", "/api/v1/talk/end", r -> {
            server.endedTalks.add(r.me().ranchatUserId + ":" + r.field("roomId"));
            return null;
        });
    }

    /** Waits for, or at once makes, a match with a waiting user whose wishes fit both ways. */
    private static Object connect(ChatServer server, Request r) {
        User me = r.me();
        Map<?, ?> form = r.json(Map.class);
        me.gender = (String) form.get("gender");
        String prefer = (String) form.get("preferGender");
        disconnect(server, me);
        for (Iterator<Map.Entry<Long, String>> it = server.waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, String> entry = it.next();
            User other = server.userById(entry.getKey());
            if (fits(prefer, other) && fits(entry.getValue(), me)) {
                it.remove();
                server.partners.put(me.ranchatUserId, other.ranchatUserId);
                server.partners.put(other.ranchatUserId, me.ranchatUserId);
                remember(server, me, other);
                remember(server, other, me);
                pushConnect(server, me, other);
                pushConnect(server, other, me);
                return null;
            }
        }
        server.waiting.put(me.ranchatUserId, prefer);
        return null;
    }

    private static boolean fits(String prefer, User user) {
        return "UNKNOWN".equals(prefer) || prefer.equals(user.gender);
    }

    private static void remember(ChatServer server, User user, User other) {
        Match match = new Match();
        match.id = server.newId();
        match.userId = user.ranchatUserId;
        match.otherId = other.ranchatUserId;
        server.matches.add(match);
    }

    private static void pushConnect(ChatServer server, User to, User other) {
        server.push(to, "CONNECT", other, "userId", other.ranchatUserId, "nickname", other.nickname, "gender", other.gender,
                "clientType", other.clientType, "profileImage", other.avatarLink);
    }

    /** Stops waiting, and ends the current chat: the partner is told. */
    static void disconnect(ChatServer server, User me) {
        server.waiting.remove(me.ranchatUserId);
        Long partnerId = server.partners.remove(me.ranchatUserId);
        if (partnerId != null) {
            server.partners.remove(partnerId);
            server.push(server.userById(partnerId), "DISCONNECT", me);
        }
    }

    static User recipient(ChatServer server, String token) {
        User to = server.userByToken(token);
        if (to == null) throw new HttpError(400, "The stranger has left.");
        return to;
    }

    static Object roomId(Object jsonNumber) {
        return jsonNumber == null ? null : ((Number) jsonNumber).longValue();
    }

    /** Asks the other user for a friend room; past the free rooms it costs points without premium. */
    private static Object createRoom(ChatServer server, Request r) {
        User me = r.me();
        User other = server.userById(r.longField("otherUserId"));
        if (other == null) throw new HttpError(404, "No such user.");
        long count = server.rooms.stream().filter(room -> room.has(me.ranchatUserId)).count();
        if (server.rooms.stream().anyMatch(room -> room.has(me.ranchatUserId) && room.has(other.ranchatUserId))) {
            throw new HttpError(400, "You are friends already.");
        }
        if (count >= FREE_ROOMS && !me.premium) {
            if (me.point < ROOM_PRICE) throw new HttpError(400, "Not enough points.");
            me.point -= ROOM_PRICE;
        }
        Room room = new Room();
        room.roomId = server.newId();
        room.masterId = me.ranchatUserId;
        room.otherId = other.ranchatUserId;
        room.allow = !other.useAllowRoomAccept;
        server.rooms.add(room);
        return me.point;
    }

    private static Object sendMail(ChatServer server, Request r) {
        User me = r.me();
        Map<?, ?> form = r.json(Map.class);
        User to = server.userById(((Number) form.get("otherUserId")).longValue());
        if (to == null) throw new HttpError(404, "No such user.");
        if (me.point < MAIL_PRICE) throw new HttpError(400, "Not enough points.");
        me.point -= MAIL_PRICE;
        Mail mail = new Mail();
        mail.messageId = server.newId();
        mail.fromId = me.ranchatUserId;
        mail.toId = to.ranchatUserId;
        mail.content = (String) form.get("content");
        server.mails.add(mail);
        return null;
    }
}
