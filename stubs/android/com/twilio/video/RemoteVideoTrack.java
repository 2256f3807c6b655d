// Stand-in for Twilio Video (video-call host service, not served here): a subscribed remote video
// track; it records the renderers it is given.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack() {
    }
}
