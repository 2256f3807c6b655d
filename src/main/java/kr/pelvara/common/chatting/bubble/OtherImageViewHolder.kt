/*
 * Renders an incoming image bubble at a fixed width, with a blurred preview loaded by Glide, a GIF
 * mark when the media is a GIF, and the send time. Tapping the image opens PhotoViewActivity with
 * the media path. Tapping the report icon opens a ReportDialog aimed at the other user.
 */
package kr.pelvara.common.chatting.bubble

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.extensions.ViewUtils
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.widget.ReportDialog
import java.text.SimpleDateFormat

class OtherImageViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherImage, notifyDataSetChanged) {

    private val imageView = parentView.findViewById<ImageView>(R.id.imageViewMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherImageReceivedAt)
    private val gifMarkText = parentView.findViewById<TextView>(R.id.textViewOtherImageGifMark)
    private val reportImage = parentView.findViewById<ImageView>(R.id.imageViewReportOtherImage)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.OTHER_IMAGE == messageType
    }

    override fun bindContent(message: Message) {
        renderMessage(message)
    }

    fun renderMessage(message: Message) {
        val mediaEntity = message.mediaEntity
        // The bubble width is 180 dp converted to pixels for this screen.
        val width = ViewUtils.dpToPx(180f)
        gifMarkText.visibility = if (mediaEntity!!.isGif) View.VISIBLE else View.GONE
        imageView.layoutParams.width = width.toInt()
        // Keep the image's aspect ratio at the fixed bubble width
        val imageHeight = mediaEntity.height * width / mediaEntity.width
        // For example, if 180 dp is 540 px, a 1000 by 800 image gets a height of 800 * 540 / 1000
        // = 432 px.
        imageView.layoutParams.height = imageHeight.toInt()
        // Clearing first cancels any earlier load on this recycled ImageView, so a previous
        // message's image cannot land after the new one is bound.
        Glide.with(layout.context).clear(imageView)
        // BlurTransformation(25, 5) blurs with radius 25 after downsampling by 5, so the bubble
        // only ever shows a blurred bitmap.
        Glide.with(layout.context)
                .asBitmap()
                .load(mediaEntity.path)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
                .into(imageView)
        val format = SimpleDateFormat("a hh:mm")
        receivedAtText.text = format.format(message.sentAt!!)
        imageView.setOnClickListener {
            val intent = Intent(layout.context, PhotoViewActivity::class.java)
            // The click reads message.mediaEntity again, so it must still be non-null when the
            // image is tapped.
            intent.putExtra(PhotoViewActivity.pathKeyName, message.mediaEntity!!.path)
            layout.context.startActivity(intent)
        }
        reportImage.setOnClickListener {
            val reportDialog = ReportDialog()
            // The report target is set to AppSettings.getOtherUserId().
            reportDialog.targetId = AppSettings.getOtherUserId()
            val activity = layout.context as RxAppCompatActivity

            activity.supportFragmentManager
                    .beginTransaction()
                    .add(reportDialog, "reportDialog")
                    .commit()
        }
    }
}
