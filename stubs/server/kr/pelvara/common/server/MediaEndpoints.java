// Part of the stand-in chat server (see ChatServer): media messages uploaded as multipart (the
// files kept in memory and served back under /files/, the other user pushed the message with the
// file's URL and sizes), call rooms with their access tokens, and the face-talk
// and voice-talk invitations, which cost the caller the call's price.
package kr.pelvara.common.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.pelvara.common.server.ChatServer.HttpError;
import kr.pelvara.common.server.ChatServer.Request;
import kr.pelvara.common.server.ChatServer.User;

final class MediaEndpoints {

    private MediaEndpoints() {
    }

    static void register(ChatServer server) {
        Map<String, byte[]> files = new HashMap<>();
        // Call rooms by name, with their type.
        Map<String, String> callRooms = new HashMap<>();
        server.route("GET", "/files/([^/]+)", r -> {
            byte[] file = files.get(r.path.group(1));
            if (file == null) throw new HttpError(404, "No such file.");
            return file;
        });
        server.route("POST", "/api/v3/image-message/send", r -> {
            User to = ChatEndpoints.recipient(server, r.field("fcmOtherToken"));
            server.push(to, "IMAGE_MESSAGE", r.me(), "imageUrl", keep(server, files, r, "image"),
                    "width", r.field("width"), "height", r.field("height"), "roomId", r.field("roomId"));
            return null;
        });
        server.route("POST", "/api/v2/image-timeout-message/send", r -> {
            User to = ChatEndpoints.recipient(server, r.field("fcmOtherToken"));
            server.push(to, "IMAGE_TIMEOUT_MESSAGE", r.me(), "imageUrl", keep(server, files, r, "image"), "timeout", r.field("timeout"),
                    "width", r.field("width"), "height", r.field("height"), "roomId", r.field("roomId"));
            return null;
        });
        server.route("POST", "/api/v2/video-message/send", r -> {
            User to = ChatEndpoints.recipient(server, r.field("fcmOtherToken"));
            server.push(to, "VIDEO_MESSAGE", r.me(), "videoUrl", keep(server, files, r, "video"),
                    "thumbnailUrl", keep(server, files, r, "thumbImage"), "thumbWidth", r.field("thumbWidth"),
                    "thumbHeight", r.field("thumbHeight"), "roomId", r.field("roomId"));
            return null;
        });
        server.route("POST", "/api/v3/audio-message/send", r -> {
            User to = ChatEndpoints.recipient(server, r.field("fcmOtherToken"));
            server.push(to, "AUDIO_MESSAGE", r.me(), "audioUrl", keep(server, files, r, "audio"), "roomId", r.field("roomId"));
            return null;
        });
        server.route("POST", "/api/v1/twilio/rooms", r -> {
            r.me();
            Map<String, String> room = new LinkedHashMap<>();
            room.put("name", "room-" + server.newId());
            room.put("type", r.field("type"));
            callRooms.put(room.get("name"), room.get("type"));
            return room;
        });
        server.route("GET", "/api/v1/twilio/token/([^/]+)", r -> {
            String roomName = r.path.group(1);
            if (!callRooms.containsKey(roomName)) throw new HttpError(404, "No such room.");
            // Unlike a Twilio access token, which is a signed JWT, this token is only the room
            // name and the user id joined together, so Twilio itself would not accept it.
            return java.util.Collections.singletonMap("token", "token-" + roomName + "-" + r.me().ranchatUserId);
        });
        server.route("POST", "/api/v1/facetalk-message/send", r -> invite(server, r, callRooms, "FACETALK_MESSAGE", server.faceTalkPrice));
        server.route("POST", "/api/v1/voicetalk-message/send", r -> invite(server, r, callRooms, "VOICETALK_MESSAGE", server.voiceTalkPrice));
    }

    /** Keeps the uploaded file of the part and gives the URL it is served at. */
    private static String keep(ChatServer server, Map<String, byte[]> files, Request r, String part) {
        Multipart.Upload upload = r.files.get(part);
        if (upload == null) throw new HttpError(400, "No file in part " + part + ".");
        String name = server.newId() + "-" + upload.fileName;
        files.put(name, upload.bytes);
        return server.url() + "files/" + name;
    }

    /** Invites the other user to a call room; the caller pays the call's price. */
    private static Object invite(ChatServer server, Request r, Map<String, String> callRooms, String type, int price) {
        User me = r.me();
        Map<?, ?> form = r.json(Map.class);
        User to = ChatEndpoints.recipient(server, (String) form.get("fcmOtherToken"));
        String roomName = (String) form.get("twilioRoomName");
        if (!callRooms.containsKey(roomName)) throw new HttpError(404, "No such room.");
        if (me.point < price) throw new HttpError(400, "Not enough points.");
        me.point -= price;
        server.push(to, type, me, "twilioRoomName", roomName, "roomId", ChatEndpoints.roomId(form.get("roomId")));
        return null;
    }
}
