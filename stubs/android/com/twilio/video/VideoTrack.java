// Stand-in for Twilio Video (video-call host service, not served here): a video track records the
// renderers attached to it (no frames flow here).
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }
}
