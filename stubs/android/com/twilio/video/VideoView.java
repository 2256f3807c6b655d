// Stand-in for Twilio Video (video-call host service, not served here): the view a video track is
// rendered into, usable in layouts as com.twilio.video.VideoView. No frames arrive here, so it is a
// plain dark view holding its mirror flag.
package com.twilio.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout implements VideoRenderer {
    private boolean mirror;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public boolean getMirror() {
        return mirror;
    }

    /**
     * The flag is only kept here; the real view mirrors the picture it renders.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
