/*
 * Renders the sender's own video message as a thumbnail, sized to a fixed width with the video's
 * aspect ratio and loaded with Glide. The sent time, read-check and error icons come from the
 * base-class helpers, which read the message stored by bind(). Tapping the error icon resets the
 * message to in-progress and resends it through ChattingSender.sendVideo. Tapping the thumbnail
 * opens VideoViewActivity with the video path and its dimensions.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.ChattingSender;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.extensions.ViewUtils;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.video.VideoViewActivity;

/**
 * Video message view holder.
 */
public final class VideoMeViewHolder extends MessageViewHolder {
    /**
     * Binds this holder to the video sub-layout and its child views once, for reuse across
     * rebinds.
     */
    public VideoMeViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, R.id.layoutMessageMeVideo, notifyListener);

        this.readCheck = view.findViewById(R.id.imageViewVideoReadCheck);

        this.sentAt = view.findViewById(R.id.textViewVideoSentAt);

        this.errorIcon = view.findViewById(R.id.imageViewVideoError);

        this.thumbnail = view.findViewById(R.id.imageViewThumbnailMessageMe);
    }

    private final ImageView errorIcon;

    private final ImageView readCheck;

    private final TextView sentAt;

    private final ImageView thumbnail;

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_VIDEO == messageType;
    }

    @Override
    public void bindContent(final Message message) {
        bindVideo(message);
    }

    public void bindVideo(final Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();
        // The width is fixed at 180dp in pixels; for example, a 1920x1080 video gets a height of
        // about 0.56 times that width.
        float viewWidth = ViewUtils.dpToPx(180.0f);
        float height = (mediaEntity.getHeight() * viewWidth) / mediaEntity.getWidth();
        this.thumbnail.getLayoutParams().width = (int) viewWidth;
        this.thumbnail.getLayoutParams().height = (int) height;

        // Cancels the previous load on this recycled view before the new thumbnail is requested.
        Glide.with(getLayout().getContext()).clear(this.thumbnail);
        // Loads the thumbnail path, not the video path, which is used only when the thumbnail is
        // tapped.
        Glide.with(getLayout().getContext()).asBitmap().load(mediaEntity.getThumbPath()).into(this.thumbnail);

        bindSentAt(this.sentAt);
        updateReadCheck(this.readCheck);
        updateError(this.errorIcon);

        this.errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The flags are reset and the list notified first, so the bubble shows the
                // in-progress icon while sendVideo runs.
                message.setProgress(true);
                message.setError(false);
                message.setSentAt(new Date());
                getNotifyListener().invoke();
                // Unlike sendImage, this call takes no boolean flag, and the same notify listener
                // is passed for both callbacks.
                ChattingSender.INSTANCE.sendVideo(getLayout().getContext(), message, getNotifyListener(), getNotifyListener());
            }
        });
        this.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MediaEntity mediaEntity = message.getMediaEntity();
                Context context = getLayout().getContext();
                // The path, width and height are passed under the key names published by
                // VideoViewActivity's companion.
                Intent intent = new Intent(getLayout().getContext(), VideoViewActivity.class);
                String pathKey = VideoViewActivity.Companion.getUrlKey();
                intent.putExtra(pathKey, mediaEntity.getPath());
                intent.putExtra(VideoViewActivity.Companion.getWidthKey(), mediaEntity.getWidth());
                intent.putExtra(VideoViewActivity.Companion.getHeightKey(), mediaEntity.getHeight());
                context.startActivity(intent);
            }
        });
    }
}
