// Stand-in for Twilio Video (video-call host service, not served here): a connection to a named
// room in this process; see Video.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class Room {
    enum State { CONNECTING, CONNECTED, DISCONNECTED }

    final String name;
    final ConnectOptions options;
    final Listener listener;
    final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    State state = State.CONNECTING;

    Room(ConnectOptions options, Listener listener) {
        this.name = options.roomName == null ? "" : options.roomName;
        this.options = options;
        this.listener = listener;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        final boolean joined = state == State.CONNECTED;
        state = State.DISCONNECTED;
        final Room room = this;
        Video.post(new Runnable() {
            @Override
            public void run() {
                if (joined) {
                    Video.leave(room);
                } else {
                    listener.onDisconnected(room, null);
                }
            }
        });
    }

    RemoteParticipant participantFor(Room other) {
        for (RemoteParticipant participant : remoteParticipants) {
            if (participant.room == other) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Only onConnected, onDisconnected and the participant callbacks are ever called here; the
     * real service also reports failures, reconnection and recording.
     */
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException e);

        void onReconnecting(Room room, TwilioException e);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException e);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }
}
