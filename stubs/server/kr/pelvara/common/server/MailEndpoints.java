// Part of the stand-in chat server (see ChatServer): the mailbox (mail is kept per recipient and
// sent by ChatEndpoints), bulk mail, the point prices, user search, blocks and matching history.
package kr.pelvara.common.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.pelvara.common.server.ChatServer.HttpError;
import kr.pelvara.common.server.ChatServer.Mail;
import kr.pelvara.common.server.ChatServer.Match;
import kr.pelvara.common.server.ChatServer.Request;
import kr.pelvara.common.server.ChatServer.User;

final class MailEndpoints {
    private MailEndpoints() {
    }

    static void register(ChatServer server) {
        Set<Long> ackedMatches = new HashSet<>();
        server.route("GET", "/api/v1/messages", r -> mailbox(server, r.me()));
        server.route("DELETE", "/api/v1/messages", r -> {
            long messageId = r.longField("messageId");
            server.mails.removeIf(mail -> mail.messageId == messageId && mail.toId == r.me().ranchatUserId);
            return mailbox(server, r.me());
        });
        server.route("POST", "/api/v1/bulk-messages", r -> bulkMail(server, r));
        server.route("GET", "/api/v1/properties/point", r -> {
            Map<String, Object> prices = new LinkedHashMap<>();
            prices.put("faceTalkPrice", server.faceTalkPrice);
            prices.put("voiceTalkPrice", server.voiceTalkPrice);
            prices.put("bulkMessagePrice", server.bulkMessagePrice);
            return prices;
        });
        server.route("GET", "/api/v1/ranchatusers/others", r -> {
            User me = r.me();
            String query = r.field("query").toLowerCase();
            List<Map<String, Object>> found = new ArrayList<>();
            for (User user : server.usersByKey.values()) {
                if (user != me && user.useSearch && user.nickname.toLowerCase().contains(query) && !blockedEitherWay(server, me, user)) {
                    found.add(other(user));
                }
            }
            return found;
        });
        server.route("POST", "/api/v1/ranchatusers/block", r -> {
            User other = server.userById(r.longField("otherUserId"));
            if (other == null) throw new HttpError(404, "No such user.");
            server.blocked.computeIfAbsent(r.me().ranchatUserId, id -> new LinkedHashSet<>()).add(other.ranchatUserId);
            // Blocking also ends the friend rooms with that user.
            server.rooms.removeIf(room -> room.has(r.me().ranchatUserId) && room.has(other.ranchatUserId));
            return null;
        });
        server.route("GET", "/api/v1/ranchatusers/blocked", r -> {
            List<Map<String, Object>> users = new ArrayList<>();
            for (long id : server.blocked.getOrDefault(r.me().ranchatUserId, new HashSet<>())) users.add(other(server.userById(id)));
            return users;
        });
        server.route("DELETE", "/api/v1/ranchatusers/blocked", r -> {
            server.blocked.getOrDefault(r.me().ranchatUserId, new HashSet<>()).remove(r.longField("userId"));
            return null;
        });
        server.route("GET", "/api/v1/matching/histories", r -> {
            List<Map<String, Object>> histories = new ArrayList<>();
            for (Match match : server.matches) {
                if (match.userId != r.me().ranchatUserId) continue;
                User other = server.userById(match.otherId);
                Map<String, Object> history = new LinkedHashMap<>();
                history.put("id", match.id);
                history.put("userId", other.ranchatUserId);
                history.put("nickname", other.nickname);
                history.put("gender", other.gender);
                history.put("createdAt", match.createdAt);
                history.put("avatarLink", other.avatarLink);
                history.put("acknowledged", ackedMatches.contains(match.id));
                histories.add(0, history);
            }
            return histories;
        });
        server.route("POST", "/api/v1/matching/histories/(\\d+)/ack", r -> {
            long id = Long.parseLong(r.path.group(1));
            if (server.matches.stream().noneMatch(match -> match.id == id && match.userId == r.me().ranchatUserId)) {
                throw new HttpError(404, "No such matching history.");
            }
            ackedMatches.add(id);
            return null;
        });
    }

    /** My mails, newest first, leaving out those from users I blocked. */
    private static List<Map<String, Object>> mailbox(ChatServer server, User me) {
        Set<Long> blocked = server.blocked.getOrDefault(me.ranchatUserId, new HashSet<>());
        List<Map<String, Object>> mails = new ArrayList<>();
        for (Mail mail : server.mails) {
            if (mail.toId != me.ranchatUserId || blocked.contains(mail.fromId)) continue;
            User from = server.userById(mail.fromId);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("messageId", mail.messageId);
            dto.put("userId", from.ranchatUserId);
            dto.put("gender", from.gender);
            dto.put("nickname", from.nickname);
            dto.put("content", mail.content);
            dto.put("createdAt", mail.createdAt);
            dto.put("avatarLink", from.avatarLink);
            mails.add(0, dto);
        }
        return mails;
    }

    /** Mails the message to up to count users of the gender (and my country if asked), for price × count. */
    private static Object bulkMail(ChatServer server, Request r) {
        User me = r.me();
        Map<?, ?> form = r.json(Map.class);
        String gender = (String) form.get("gender");
        int count = ((Number) form.get("count")).intValue();
        boolean equalCountry = Boolean.TRUE.equals(form.get("equalCountry"));
        int price = count * server.bulkMessagePrice;
        if (me.point < price) throw new HttpError(400, "Not enough points.");
        List<String> reached = new ArrayList<>();
        for (User user : server.usersByKey.values()) {
            if (reached.size() == count) break;
            if (user == me || !user.gender.equals(gender) || blockedEitherWay(server, me, user)) continue;
            if (equalCountry && !user.countryCode.equals(me.countryCode)) continue;
            Mail mail = new Mail();
            mail.messageId = server.newId();
            mail.fromId = me.ranchatUserId;
            mail.toId = user.ranchatUserId;
            mail.content = (String) form.get("message");
            server.mails.add(mail);
            reached.add(user.nickname);
        }
        me.point -= price;
        return reached;
    }

    private static boolean blockedEitherWay(ChatServer server, User a, User b) {
        return server.blocked.getOrDefault(a.ranchatUserId, new HashSet<>()).contains(b.ranchatUserId)
                || server.blocked.getOrDefault(b.ranchatUserId, new HashSet<>()).contains(a.ranchatUserId);
    }

    /** Another user as OtherUserDto reads one. */
    private static Map<String, Object> other(User user) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("ranchatUserId", user.ranchatUserId);
        dto.put("gender", user.gender);
        dto.put("nickname", user.nickname);
        dto.put("countryCode", user.countryCode);
        dto.put("signedAt", user.signedAt);
        dto.put("avatarLink", user.avatarLink);
        return dto;
    }
}
