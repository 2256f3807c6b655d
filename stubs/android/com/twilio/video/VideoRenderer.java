// Stand-in for Twilio Video (video-call host service, not served here): what a video track can be
// rendered into (VideoView).
package com.twilio.video;

public interface VideoRenderer {
}
