/*
 * Renders a received time-limited image as a blurred preview, sized to its aspect ratio. It also
 * shows a GIF mark when needed, a line giving the time limit in seconds, and the sent time. The
 * first tap opens PhotoViewActivity with the image path and timeout, and stamps viewAt on the
 * bound Message. Later taps on that same object only show a toast. A report icon opens
 * ReportDialog aimed at the other user's id from AppSettings.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import jp.wasabeef.glide.transformations.BlurTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType.OTHER_IMAGE_TIME_OUT
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.widget.ReportDialog
import java.text.SimpleDateFormat

class OtherTimeoutImageHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
    MessageViewHolder(parentView, R.id.layoutMessageOtherImageTimeout, notifyDataSetChanged) {

    private val timeoutImage: ImageView = parentView.findViewById(R.id.imageViewMessageOtherTimeout)
    private val receivedAt: TextView = parentView.findViewById(R.id.textViewOtherImageTimeoutReceivedAt)
    private val description: TextView = parentView.findViewById(R.id.textViewTimeoutImageDescription)
    private val gifMark: TextView = parentView.findViewById(R.id.textViewOtherImageTimeoutGifMark)
    private val reportImage: ImageView = parentView.findViewById(R.id.imageViewReportOtherImageTimeout)


    /**
     * Only OTHER_IMAGE_TIME_OUT messages are matched.
     */
    override fun accepts(messageType: Message.MessageType): Boolean {
        return OTHER_IMAGE_TIME_OUT == messageType
    }

    override fun bindContent(message: Message) {
        bindImage(message)
    }

    fun bindImage(message: Message) {
        // Binding requires mediaEntity, and the !! throws if it is missing.
        val mediaEntity = message.mediaEntity!!
        // For example, 180 dp at 3x density is 540 px, so a 1080x1920 image gets a height of 540 *
        // 1920 / 1080 = 960 px.
        val viewWidth = ViewUtils.dpToPx(180f)
        // keeps the image's aspect ratio at a fixed width
        val viewHeight = viewWidth * mediaEntity.height / mediaEntity.width
        // The timeout is treated as milliseconds and shown in whole seconds with the fraction
        // dropped, so 10500 becomes 10.
        description.text = String.format(AppContext.getString(R.string.n_seconds_timeout_message),
                (message.timeout!! / 1000).toInt())

        gifMark.visibility = if(mediaEntity.isGif) View.VISIBLE else View.GONE

        timeoutImage.layoutParams.width = viewWidth.toInt()
        timeoutImage.layoutParams.height = viewHeight.toInt()

        // Clearing first cancels any load still pending for this recycled view, so an earlier
        // message's image cannot land here after the new one.
        Glide.with(layout.context).clear(timeoutImage)
        // Loading as a bitmap with a blur means even a GIF shows only a still, blurred frame until
        // it is opened.
        Glide.with(layout.context)
                .asBitmap()
                .load(mediaEntity.path)
                .apply(RequestOptions.bitmapTransform(
                        BlurTransformation(25, 5)))
                .into(timeoutImage)


        // No locale is given, so the device default locale formats the AM/PM marker.
        val dateFormat = SimpleDateFormat("a hh:mm")
        receivedAt.text = dateFormat.format(message.sentAt!!)
        timeoutImage.setOnClickListener {
            // an image that was opened once cannot be opened again
            if (message.viewAt != 0L) {
                Toast.makeText(layout.context, R.string.already_view_image, Toast.LENGTH_SHORT).show()
            } else {
                layout.context.startActivity(Intent(layout.context, PhotoViewActivity::class.java).apply {
                    putExtra(PhotoViewActivity.pathKeyName, message.mediaEntity!!.path)
                    // The timeout is passed on in its original millisecond units.
                    putExtra(PhotoViewActivity.timeoutKeyName, message.timeout!!)
                })
                // viewAt is stamped after the activity is started, and a value of 0 means the
                // image was never opened.
                message.viewAt = System.currentTimeMillis()
            }
        }

        reportImage.setOnClickListener {
            // The dialog's target is the other user's id from AppSettings, not a field of the
            // message. The context must be an RxAppCompatActivity for the cast to succeed.
            val dialog = ReportDialog()
            dialog.targetId = AppSettings.getOtherUserId()
            (layout.context as RxAppCompatActivity).supportFragmentManager
                .beginTransaction()
                .add(dialog, "reportDialog")
                .commit()
        }
    }
}
