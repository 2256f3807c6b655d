/*
 * Plays one video across the screen width: the width and height extras set the view's height so
 * the picture keeps its ratio, then a media controller is attached and playback starts from the
 * URL extra.
 */
package kr.pelvara.common.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.extensions.ViewUtils

/**
 * Plays a video from a file path or URL, sized to the screen width at the video's own ratio.
 */
class VideoViewActivity : RxAppCompatActivity() {
    companion object {
        val urlKey = "key.video.url"
        val widthKey = "key.video.width"
        val heightKey = "key.video.height"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        val videoView = findViewById<VideoView>(R.id.videoView)
        val width = intent.getIntExtra(widthKey, 0)
        val height = intent.getIntExtra(heightKey, 0)
        if (width > 0 && height > 0) {
            // Multiplying before dividing keeps integer precision. A 1920×1080 video on a
            // 1080-pixel screen gets 1080 * 1080 / 1920 = 607. If either extra is missing, the
            // layout's own height stays.
            videoView.layoutParams.height = ViewUtils.getScreenWidth() * height / width
        }
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(urlKey)))
        videoView.start()
    }
}
