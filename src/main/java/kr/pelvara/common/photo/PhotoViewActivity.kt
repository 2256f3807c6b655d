package kr.pelvara.common.photo

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R

/**
 * Shows a picture full screen from a file path or URL. With a timeout (milliseconds) it closes
 * after that time.
 */
class PhotoViewActivity : RxAppCompatActivity() {
    companion object {
        val pathKeyName = "key.photo.path"
        val timeoutKeyName = "key.photo.timeout"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_view)
        val imageView = findViewById<ImageView>(R.id.imageViewPhoto)
        Glide.with(this).load(intent.getStringExtra(pathKeyName)).into(imageView)
        // A missing extra or 0 means no timeout, so the picture stays until the user closes it.
        val timeout = intent.getLongExtra(timeoutKeyName, 0L)
        if (timeout > 0) {
            // Runs on the main thread. For example, 5000 closes the screen after five seconds.
            imageView.postDelayed({ finish() }, timeout)
        }
    }
}
