/*
 * Renders the sender's own image message inside its sub-layout of a shared chat row. bindContent
 * sizes the image view to a fixed width with the media's aspect ratio, loads the file with Glide,
 * and then sets the sent time, read-check and error icons through the base-class helpers. Tapping
 * the error icon resets the message to in-progress and resends it. Tapping the image opens
 * PhotoViewActivity on the image path. The helpers read the message stored by the base bind(), so
 * bindImage should run through bind() rather than on its own.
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
import kr.pelvara.common.photo.PhotoViewActivity;

/**
 * Image message view holder.
 */
public final class ImageMeViewHolder extends MessageViewHolder {
    /**
     * Child views are looked up once here and reused on every rebind of this row.
     */
    public ImageMeViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, R.id.layoutMessageMeImage, notifyListener);

        this.readCheck = view.findViewById(R.id.imageViewImageReadCheck);

        this.sentAt = view.findViewById(R.id.textViewImageSentAt);

        this.errorIcon = view.findViewById(R.id.imageViewImageError);

        this.imageView = view.findViewById(R.id.imageViewMessageMe);

        this.gifMark = view.findViewById(R.id.textViewGifMark);
    }

    private final ImageView errorIcon;

    private final ImageView imageView;

    private final TextView gifMark;

    private final ImageView readCheck;

    private final TextView sentAt;

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE == messageType;
    }

    @Override
    public void bindContent(final Message message) {
        bindImage(message);
    }

    public void bindImage(final Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();
        // The width is fixed at 180dp converted to pixels, and the height follows the media's
        // aspect ratio.
        float viewWidth = ViewUtils.dpToPx(180.0f);
        // For example, a 1000x500 image gets a height of half the view width.
        float height = (mediaEntity.getHeight() * viewWidth) / mediaEntity.getWidth();
        this.imageView.getLayoutParams().width = (int) viewWidth;
        this.imageView.getLayoutParams().height = (int) height;
        this.gifMark.setVisibility(mediaEntity.isGif() ? View.VISIBLE : View.GONE);
        // Clearing first cancels any pending load for this view, so a recycled row does not
        // briefly show the previous message's image.
        Glide.with(getLayout().getContext()).clear(this.imageView);
        // asBitmap decodes a still frame, so a GIF is not animated here; the gifMark label above
        // is what flags it.
        Glide.with(getLayout().getContext()).asBitmap().load(mediaEntity.getPath()).into(this.imageView);
        bindSentAt(this.sentAt);
        updateReadCheck(this.readCheck);
        updateError(this.errorIcon);
        // The listener is replaced on every bind, so it always captures the message currently
        // shown.
        this.errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The flags are reset and the list notified before sending, so the bubble redraws
                // at once with the in-progress icon chosen by updateReadCheck.
                message.setProgress(true);
                message.setError(false);
                message.setSentAt(new Date());
                getNotifyListener().invoke();
                // Passes false where the timeout holder passes true, and uses the same notify
                // listener for both callbacks.
                ChattingSender.INSTANCE.sendImage(getLayout().getContext(), message, false, getNotifyListener(), getNotifyListener());
            }
        });
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Context context = getLayout().getContext();
                // Only the image path is passed, under the key name published by
                // PhotoViewActivity's companion.
                Intent intent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
                String pathKey = PhotoViewActivity.Companion.getPathKeyName();
                MediaEntity mediaEntity = message.getMediaEntity();
                intent.putExtra(pathKey, mediaEntity.getPath());
                context.startActivity(intent);
            }
        });
    }

}
