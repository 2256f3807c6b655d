package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
     * Binds the views of the sent image that expires after viewing.
     */
    public ImageTimeoutViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, kr.pelvara.common.R.id.layoutMessageMeImageTimeout, notifyListener);

        View findViewById = view.findViewById(kr.pelvara.common.R.id.imageViewImageTimeoutReadCheck);
        this.readCheck = (ImageView) findViewById;

        View findViewById2 = view.findViewById(kr.pelvara.common.R.id.textViewImageTimeoutSentAt);
        this.sentAt = (TextView) findViewById2;

        View findViewById3 = view.findViewById(kr.pelvara.common.R.id.imageViewImageTimeoutError);
        this.errorIcon = (ImageView) findViewById3;

        View findViewById4 = view.findViewById(kr.pelvara.common.R.id.imageViewMessageTimeoutMe);
        this.imageView = (ImageView) findViewById4;

        View findViewById5 = view.findViewById(kr.pelvara.common.R.id.textViewMeTimeoutImageDescription);
        this.description = (TextView) findViewById5;

        View findViewById6 = view.findViewById(kr.pelvara.common.R.id.textViewMeTimeoutGifMark);
        this.gifMark = (TextView) findViewById6;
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
        float dpToPx = ViewUtils.dpToPx(180.0f);
        // Same 180dp-wide scaling as other media; zero width breaks the height.
        float height = (mediaEntity.getHeight() * dpToPx) / mediaEntity.getWidth();
        this.gifMark.setVisibility(mediaEntity.isGif() ? 0 : 8);
        TextView textView = this.description;
        String string = AppContext.getString(kr.pelvara.common.R.string.n_seconds_timeout_message);
        // Timeout is kept in milliseconds and shown in seconds
        Object[] format = new Object[]{message.getTimeout() / 1000};
        String format2 = String.format(string, Arrays.copyOf(format, format.length));
        textView.setText((CharSequence) format2);
        this.imageView.getLayoutParams().width = (int) dpToPx;
        this.imageView.getLayoutParams().height = (int) height;
        Glide.with(getLayout().getContext()).clear(this.imageView);
        Glide.with(getLayout().getContext()).asBitmap().load(mediaEntity.getPath()).into(this.imageView);
        bindSentAt(this.sentAt);
        updateReadCheck(this.readCheck);
        updateError(this.errorIcon);
        this.errorIcon.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                message.setProgress(true);
                message.setError(false);
                message.setSentAt(new Date());
                getNotifyListener().invoke();
                ChattingSender chattingSender = ChattingSender.INSTANCE;
                Context context = getLayout().getContext();
                // true marks this resend as the timed image variant.
                chattingSender.sendImage(context, message, true, getNotifyListener(), getNotifyListener());
            }
        });
        this.imageView.setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A nonzero viewAt means the image was already opened once, so it only shows a
                // toast instead of opening again.
                if (message.getViewAt() != 0) {
                    Context context = getLayout().getContext();
                    if (context != null) {
                        ContextExtensionsKt.showToast(context, kr.pelvara.common.R.string.already_view_image, 0);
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
                // getTimeout returns a boxed Long; unboxing fails with an exception if it is null.
                intent.putExtra(timeoutKey, timeout.longValue());
                getLayout().getContext().startActivity(intent);
                // Recorded after the activity starts so the next tap takes the already-viewed
                // branch.
                message.setViewAt(System.currentTimeMillis());
            }
        });
    }

}
