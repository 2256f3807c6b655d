// Part of the stand-in chat server (see ChatServer): the caller's friend rooms (made by add-friend
// in ChatEndpoints) as RoomDto reads them, leaving a room and accepting a room, which tells the
// user who asked.
package kr.pelvara.common.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.pelvara.common.server.ChatServer.HttpError;
import kr.pelvara.common.server.ChatServer.Request;
import kr.pelvara.common.server.ChatServer.Room;
import kr.pelvara.common.server.ChatServer.User;

final class RoomEndpoints {
    private RoomEndpoints() {
    }

    static void register(ChatServer server) {
        server.route("GET", "/api/v2/rooms", r -> rooms(server, r.me()));
        server.route("DELETE", "/api/v1/rooms", r -> {
            server.rooms.remove(myRoom(server, r));
            return null;
        });
        server.route("PUT", "/api/v1/rooms/allow", r -> {
            Room room = myRoom(server, r);
            // Only the user who was asked accepts.
            if (room.masterId == r.me().ranchatUserId) throw new HttpError(400, "Your friend has to accept.");
            room.allow = true;
            server.push(server.userById(room.masterId), "ROOM_ALLOW", r.me(), "roomId", room.roomId);
            return null;
        });
    }

    /** The caller's rooms, each with its other user; master tells whether the caller asked. */
    private static List<Map<String, Object>> rooms(ChatServer server, User me) {
        List<Map<String, Object>> rooms = new ArrayList<>();
        for (Room room : server.rooms) {
            if (!room.has(me.ranchatUserId)) continue;
            User other = server.userById(room.partnerOf(me.ranchatUserId));
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("roomId", room.roomId);
            dto.put("userId", other.ranchatUserId);
            dto.put("gender", other.gender);
            dto.put("nickname", other.nickname);
            dto.put("otherFcmToken", other.fcmToken);
            dto.put("otherClientType", other.clientType);
            dto.put("master", room.masterId == me.ranchatUserId);
            dto.put("allow", room.allow);
            dto.put("created", room.created);
            dto.put("avatarLink", other.avatarLink);
            rooms.add(dto);
        }
        return rooms;
    }

    private static Room myRoom(ChatServer server, Request r) {
        long roomId = r.longField("roomId");
        for (Room room : server.rooms) {
            if (room.roomId == roomId && room.has(r.me().ranchatUserId)) return room;
        }
        throw new HttpError(404, "No such room.");
    }
}
