// Stand-in for Twilio Video (video-call host service, not served here): rooms live in this
// process, kept by name; a second connection to the same name sees the first as a remote
// participant and the other way round. Callbacks are posted on the main thread.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Video {
    // Touched only on the main thread, from posted runnables.
    private static final Map<String, List<Room>> rooms = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the room name is read from the options here, and the context is not used.
     */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        final Room room = new Room(options, listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                join(room);
            }
        });
        return room;
    }

    static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static void join(Room room) {
        if (room.state != Room.State.CONNECTING) {
            return; // disconnected before it got in
        }
        List<Room> present = rooms.get(room.name);
        if (present == null) {
            present = new ArrayList<>();
            rooms.put(room.name, present);
        }
        List<Room> others = new ArrayList<>();
        for (Room other : present) {
            if (other.state == Room.State.CONNECTED) {
                others.add(other);
            }
        }
        List<RemoteParticipant> seenByOthers = new ArrayList<>();
        for (Room other : others) {
            room.remoteParticipants.add(new RemoteParticipant(other));
            RemoteParticipant newcomer = new RemoteParticipant(room);
            other.remoteParticipants.add(newcomer);
            seenByOthers.add(newcomer);
        }
        present.add(room);
        room.state = Room.State.CONNECTED;

        room.listener.onConnected(room);
        for (RemoteParticipant participant : new ArrayList<>(room.remoteParticipants)) {
            participant.subscribeTracks();
        }
        for (int i = 0; i < others.size(); i++) {
            Room other = others.get(i);
            RemoteParticipant newcomer = seenByOthers.get(i);
            other.listener.onParticipantConnected(other, newcomer);
            newcomer.subscribeTracks();
        }
    }

    static void leave(Room room) {
        List<Room> present = rooms.get(room.name);
        if (present != null && present.remove(room)) {
            if (present.isEmpty()) {
                rooms.remove(room.name);
            }
            for (Room other : new ArrayList<>(present)) {
                RemoteParticipant leaver = other.participantFor(room);
                if (leaver != null) {
                    other.remoteParticipants.remove(leaver);
                    other.listener.onParticipantDisconnected(other, leaver);
                }
            }
        }
        room.remoteParticipants.clear();
        room.listener.onDisconnected(room, null);
    }
}
