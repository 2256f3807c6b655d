/*
 * Room.Listener with an empty body for every callback, so a subclass overrides only the room
 * events it handles and ignores the rest.
 */
package kr.pelvara.common.twilio;

import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;

public abstract class RoomListenerAdapter implements  Room.Listener {

    @Override
    public void onConnectFailure(Room room, TwilioException e) {

    }

    @Override
    public void onConnected(Room room) {

    }

    /**
     * The exception passed here, to onReconnecting and to onConnectFailure is dropped unless a
     * subclass overrides the method.
     */
    @Override
    public void onDisconnected(Room room, TwilioException e) {

    }

    @Override
    public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {

    }

    @Override
    public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {

    }

    @Override
    public void onReconnected(Room room) {

    }

    @Override
    public void onReconnecting(Room room, TwilioException e) {

    }

    @Override
    public void onRecordingStarted(Room room) {

    }

    @Override
    public void onRecordingStopped(Room room) {

    }
}
