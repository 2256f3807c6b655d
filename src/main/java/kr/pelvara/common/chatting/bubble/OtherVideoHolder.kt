/*
 * Renders a received video as a blurred thumbnail, sized to the video's aspect ratio, together
 * with the time it was sent. Tapping the thumbnail opens VideoViewActivity with the video path and
 * its dimensions. A report icon opens ReportDialog aimed at the other user's id, the same way the
 * other received-media holders do.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.wasabeef.glide.transformations.BlurTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType.OTHER_VIDEO
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.video.VideoViewActivity
import kr.pelvara.common.widget.ReportDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat

class OtherVideoHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherVideo, notifyDataSetChanged) {
    private val videoThumbnail: ImageView = parentView.findViewById(R.id.imageViewVideoMessageOther)
    private val receivedAt: TextView = parentView.findViewById(R.id.textViewOtherVideoReceivedAt)
    private val reportImage: ImageView = parentView.findViewById(R.id.imageViewReportOtherVideo)

    /**
     * Only OTHER_VIDEO messages are matched.
     */
    override fun accepts(messageType: Message.MessageType): Boolean {
        return OTHER_VIDEO == messageType
    }

    override fun bindContent(message: Message) {
        bindVideo(message)
    }

    fun bindVideo(message: Message) {
        val mediaEntity = message.mediaEntity!!
        // For example, 540 px wide for a 1920x1080 video gives 540 * 1080 / 1920 = 303.75, which
        // toInt cuts to 303.
        val viewWidth = ViewUtils.dpToPx(180f)
        // keeps the video's aspect ratio at a fixed width
        val viewHeight = viewWidth * mediaEntity.height / mediaEntity.width
        videoThumbnail.layoutParams.width = viewWidth.toInt()
        videoThumbnail.layoutParams.height = viewHeight.toInt()

        // Cancels a pending thumbnail load from the message this recycled view showed before.
        Glide.with(layout.context).clear(videoThumbnail)
        // The preview loads thumbPath, while the player gets path.
        Glide.with(layout.context)
                .asBitmap()
                .load(mediaEntity.thumbPath)
                .apply(RequestOptions.bitmapTransform(
                        BlurTransformation(25, 5)))
                .into(videoThumbnail)


        // Formats the time as AM/PM plus 12-hour time in the device default locale.
        val dateFormat = SimpleDateFormat("a hh:mm")
        receivedAt.text = dateFormat.format(message.sentAt!!)

        // mediaEntity is read again when the tap happens, so the intent uses whatever the bound
        // message holds at that moment.
        videoThumbnail.setOnClickListener {
            message.mediaEntity!!.run {
                // width and height go along with the URL, and the finished intent is handed to
                // startActivity through a function reference.
                Intent(layout.context, VideoViewActivity::class.java).apply {
                    putExtra(VideoViewActivity.urlKey, path)
                    putExtra(VideoViewActivity.widthKey, width)
                    putExtra(VideoViewActivity.heightKey, height)
                }.run(layout.context::startActivity)
            }
        }

        reportImage.setOnClickListener {
            // Adding the dialog by tag with no container shows it as a dialog fragment. The
            // context must be an RxAppCompatActivity.
            val dialog = ReportDialog()
            dialog.targetId = AppSettings.getOtherUserId()
            (layout.context as RxAppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .add(dialog, "reportDialog")
                    .commit()
        }
    }
}
