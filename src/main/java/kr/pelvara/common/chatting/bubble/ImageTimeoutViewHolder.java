/*
 * Renders the sender's own timed image message. It sizes and loads the image the same way as the
 * plain image holder, shows the GIF mark, and shows a description with the timeout in seconds.
 * Because the division is on whole numbers, a 5500 ms timeout displays as 5. The error icon
 * resends the image with the timed flag set. Tapping the image opens the viewer only while the
 * message's viewAt is 0. It passes the timeout in milliseconds and then records the view time, so
 * any later tap shows a toast instead of reopening.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.ChattingSender;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.ViewUtils;
import kr.pelvara.common.photo.MediaEntity;
import kr.pelvara.common.photo.PhotoViewActivity;

/**
 * Timeout image message view holder.
 */
public final class ImageTimeoutViewHolder extends MessageViewHolder {
    /**
     * Binds this holder to the timed-image sub-layout and its own set of child views.
     */
    public ImageTimeoutViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, R.id.layoutMessageMeImageTimeout, notifyListener);

        this.readCheck = view.findViewById(R.id.imageViewImageTimeoutReadCheck);

        this.sentAt = view.findViewById(R.id.textViewImageTimeoutSentAt);

        this.errorIcon = view.findViewById(R.id.imageViewImageTimeoutError);

        this.imageView = view.findViewById(R.id.imageViewMessageTimeoutMe);

        this.description = view.findViewById(R.id.textViewMeTimeoutImageDescription);

        this.gifMark = view.findViewById(R.id.textViewMeTimeoutGifMark);
    }

    private final TextView gifMark;

    private final TextView description;

    private final ImageView errorIcon;

    private final ImageView imageView;

    private final ImageView readCheck;

    private final TextView sentAt;

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE_TIME_OUT == messageType;
    }

    @Override
    public void bindContent(final Message message) {
        bindImage(message);
    }

    public void bindImage(final Message message) {
        MediaEntity mediaEntity = message.getMediaEntity();
        float viewWidth = ViewUtils.dpToPx(180.0f);
        // The width is fixed at 180dp in pixels; for example, an 800x1200 image gets a height of
        // 1.5 times that width.
        float height = (mediaEntity.getHeight() * viewWidth) / mediaEntity.getWidth();
        this.gifMark.setVisibility(mediaEntity.isGif() ? View.VISIBLE : View.GONE);
        // Timeout is kept in milliseconds and shown in seconds
        this.description.setText(String.format(AppContext.getString(R.string.n_seconds_timeout_message), message.getTimeout() / 1000));
        this.imageView.getLayoutParams().width = (int) viewWidth;
        this.imageView.getLayoutParams().height = (int) height;
        // Cancels any earlier request on this recycled view before loading the new path.
        Glide.with(getLayout().getContext()).clear(this.imageView);
        Glide.with(getLayout().getContext()).asBitmap().load(mediaEntity.getPath()).into(this.imageView);
        bindSentAt(this.sentAt);
        updateReadCheck(this.readCheck);
        updateError(this.errorIcon);
        // The listener is re-created on each bind so it acts on the current message.
        this.errorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                message.setProgress(true);
                message.setError(false);
                message.setSentAt(new Date());
                getNotifyListener().invoke();
                // Same retry sequence as the plain image holder, but with true as the third
                // argument.
                ChattingSender.INSTANCE.sendImage(getLayout().getContext(), message, true, getNotifyListener(), getNotifyListener());
            }
        });
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A viewAt of 0 means the image has not been opened; any other value blocks
                // opening it again.
                if (message.getViewAt() != 0) {
                    Context context = getLayout().getContext();
                    // With no context, the click returns without a toast and without opening the
                    // viewer.
                    if (context != null) {
                        ContextExtensionsKt.showToast(context, R.string.already_view_image, Toast.LENGTH_SHORT);
                        return;
                    }
                    return;
                }
                Intent intent = new Intent(getLayout().getContext(), PhotoViewActivity.class);
                String pathKey = PhotoViewActivity.Companion.getPathKeyName();
                MediaEntity mediaEntity = message.getMediaEntity();
                intent.putExtra(pathKey, mediaEntity.getPath());
                String timeoutKey = PhotoViewActivity.Companion.getTimeoutKeyName();
                Long timeout = message.getTimeout();
                // The timeout goes to the viewer in milliseconds, not in the seconds shown in the
                // description.
                intent.putExtra(timeoutKey, timeout.longValue());
                getLayout().getContext().startActivity(intent);
                // The view time is set on the message only after the activity is started, and
                // nothing here notifies the list of the change.
                message.setViewAt(System.currentTimeMillis());
            }
        });
    }

}
