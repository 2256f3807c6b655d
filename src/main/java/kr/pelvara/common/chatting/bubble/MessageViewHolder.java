/*
 * Base for chat bubble holders, where each row view contains one sub-layout per message type.
 * bind() checks the subclass's accepts(). When the type matches, it shows that sub-layout, stores
 * the message, calls bindContent, and then fills the shared name and avatar for messages from the
 * other side. When the type does not match, it only hides the sub-layout. The protected helpers
 * read the stored message field, so they are valid only after bind() has set it.
 */
package kr.pelvara.common.chatting.bubble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.ContextExtensionsKt;

/**
 * Base class for all messages viewer.
 */
public abstract class MessageViewHolder {

    /**
     * Each holder owns one sub-layout inside a shared row view, found by layoutId; the name and
     * profile views are shared by every holder on that row.
     */
    public MessageViewHolder(View parentView, int layoutId, Function0<Unit> notifyListener) {
        this.notifyListener = notifyListener;
        // Resolves this holder's own sub-layout within the row; the holder toggles only this
        // view's visibility.
        this.layout = parentView.findViewById(layoutId);
        this.strangerName = parentView.findViewById(R.id.textViewStrangerName);
        this.profileImage = parentView.findViewById(R.id.imageViewProfile);
    }

    /**
     * Subclasses invoke this after changing message state so the list can redraw.
     */
    private final Function0<Unit> notifyListener;

    public abstract boolean accepts(Message.MessageType messageType);

    protected final Function0<Unit> getNotifyListener() {
        return this.notifyListener;
    }

    private final ViewGroup layout;

    public abstract void bindContent(Message message);

    private final TextView strangerName;

    private final CircleImageView profileImage;

    /**
     * A holder whose type does not match only hides its sub-layout. Calling every holder on a row
     * therefore leaves just the matching one visible.
     */
    public final void bind(Message message) {
        boolean accepts = accepts(message.getType());
        this.layout.setVisibility(accepts ? View.VISIBLE : View.GONE);
        if (accepts) {
            // Stored before bindContent, because bindSentAt, updateReadCheck and updateError read
            // this field, not a parameter.
            this.message = message;
            bindContent(message);
            boolean otherMessage = message.getType().getOtherMessage();
            if (otherMessage) {
                // Name and profile are shown only once for consecutive messages from the same side
                if (message.getPrevious() != null) {
                    Message.MessageType type = message.getType();
                    // A message whose previous one is from the same side keeps the avatar slot as
                    // INVISIBLE rather than GONE, so the bubble stays aligned under the previous
                    // one.
                    if (type.getOtherMessage() == message.getPrevious().getType().getOtherMessage()) {
                        // Returning here skips the visibility lines at the end, which would
                        // otherwise show the name again.
                        this.strangerName.setVisibility(View.GONE);
                        this.profileImage.setVisibility(View.INVISIBLE);
                        return;
                    }
                }
                this.strangerName.setText(AppSettings.getOtherNickname());
                // The border is red when the other user's gender is FEMALE and blue otherwise. A
                // null gender also falls to blue, because equals is called on the constant.
                this.profileImage.setBorderColor(ContextExtensionsKt.getColor(AppContext.getContext(), Gender.FEMALE.name().equals(AppSettings.getOtherGender()) ? R.color.red50 : R.color.blue50));

                this.profileImage.setCircleBackgroundColor(ContextExtensionsKt.getColor(AppContext.getContext(), Gender.FEMALE.name().equals(AppSettings.getOtherGender()) ? R.color.red20 : R.color.blue20));
                Glide.with(this.profileImage).load(AppSettings.getOtherProfileImage()).into(this.profileImage);
            }
            // For the user's own messages, both the avatar and the name are removed from the
            // layout.
            this.profileImage.setVisibility(otherMessage ? View.VISIBLE : View.GONE);
            this.strangerName.setVisibility(otherMessage ? View.VISIBLE : View.GONE);
        }
    }

    protected final ViewGroup getLayout() {
        return this.layout;
    }

    protected Message message;

    /**
     * Picks the icon by priority: error hides it, then progress, read and delivered are checked in
     * that order, each stopping at the first match.
     */
    protected final void updateReadCheck(ImageView imageView) {
        if (this.message.getError()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        if (this.message.getProgress()) {
            imageView.setImageResource(R.drawable.ic_action_query_builder);
            return;
        }
        if (this.message.getRead()) {
            imageView.setImageResource(R.drawable.ic_action_done_all);
            return;
        }
        if (this.message.isDelivered()) {
            imageView.setImageResource(R.drawable.ic_action_done);
        }
    }

    protected final void bindSentAt(TextView textView) {
        // The pattern puts the AM/PM marker first and then a 12-hour clock, so 14:05 prints as "PM
        // 02:05" in an English default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        textView.setText(simpleDateFormat.format(this.message.getSentAt()));
    }

    protected final void updateError(ImageView imageView) {
        // Shown only on error, which is the opposite of the read check hidden in updateReadCheck.
        imageView.setVisibility(this.message.getError() ? View.VISIBLE : View.GONE);
    }
}
