// Stand-in for Twilio Video (video-call host service, not served here): the error type of the
// room and participant callbacks. Rooms in this process never fail, so it is never raised here.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
