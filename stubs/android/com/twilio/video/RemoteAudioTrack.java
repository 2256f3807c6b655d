// Stand-in for Twilio Video (video-call host service, not served here): handed to the
// participant listener's callbacks; it carries nothing the app reads.
package com.twilio.video;

public class RemoteAudioTrack {
    RemoteAudioTrack() {
    }
}
