// Stand-in for Twilio Video (video-call host service, not served here): another connection in
// the same room, as seen from this one. Its published tracks are subscribed right after it is
// announced, and its listener hears of them.
package com.twilio.video;

public class RemoteParticipant {
    final Room room;
    private Listener listener;

    RemoteParticipant(Room room) {
        this.room = room;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void subscribeTracks() {
        for (LocalAudioTrack track : room.options.audioTracks) {
            if (track != null && listener != null) {
                listener.onAudioTrackSubscribed(this, new RemoteAudioTrackPublication(),
                        new RemoteAudioTrack());
            }
        }
        for (LocalVideoTrack track : room.options.videoTracks) {
            if (track != null && listener != null) {
                listener.onVideoTrackSubscribed(this, new RemoteVideoTrackPublication(),
                        new RemoteVideoTrack());
            }
        }
    }

    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);

        void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication, TwilioException e);

        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);

        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);

        void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication, TwilioException e);

        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);

        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track);

        void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication, TwilioException e);

        void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track);
    }
}
