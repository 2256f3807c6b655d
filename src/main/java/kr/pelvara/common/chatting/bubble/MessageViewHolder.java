package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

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
     * Each holder owns one sub-layout inside a shared row view, found by layoutRes; the name and
     * profile views are shared by every holder on that row.
     */
    public MessageViewHolder(View parentView, int layoutRes, Function0<Unit> notifyListener) {
        this.notifyListener = notifyListener;
        View view = parentView.findViewById(layoutRes);
        this.layout = (ViewGroup) view;
        View findViewById = parentView.findViewById(R.id.textViewStrangerName);
        this.strangerName = (TextView) findViewById;
        View findViewById2 = parentView.findViewById(R.id.imageViewProfile);
        this.profileImage = (CircleImageView) findViewById2;
    }

    private final Function0<Unit> notifyListener;

    /**
     * Exactly one holder per row should return true for a given type, since bind hides every
     * layout whose holder rejects it.
     */
    public abstract boolean accepts(Message.MessageType messageType);

    protected final Function0<Unit> getNotifyListener() {
        return this.notifyListener;
    }

    private final ViewGroup layout;

    public abstract void bindContent(Message message);

    private final TextView strangerName;

    private final CircleImageView profileImage;

    /**
     * Hides this holder's layout when it rejects the type, so a recycled row only shows the layout
     * for the current message.
     */
    public final void bind(Message message) {
        boolean accepts = accepts(message.getType());
        // 0 is View.VISIBLE and 8 is View.GONE; the same values are used throughout these holders.
        this.layout.setVisibility(accepts ? 0 : 8);
        if (accepts) {
            // Stored before bindContent so the helper methods below can read it during content
            // binding.
            this.message = message;
            bindContent(message);
            boolean otherMessage = message.getType().getOtherMessage();
            if (otherMessage) {
                // Name and profile are shown only once for consecutive messages from the same side
                if (message.getPrevious() != null) {
                    Message.MessageType type = message.getType();
                    // A message whose previous one is from the same side keeps the avatar slot as
                    // INVISIBLE (4) rather than GONE, so the bubble stays aligned under the previous
                    // one.
                    if (type.getOtherMessage() == message.getPrevious().getType().getOtherMessage()) {
                        this.strangerName.setVisibility(8);
                        this.profileImage.setVisibility(4);
                        // Returning here skips the visibility reset at the end, leaving name GONE
                        // and profile INVISIBLE.
                        return;
                    }
                }
                this.strangerName.setText(AppSettings.getOtherNickname());
                CircleImageView circleImageView = this.profileImage;
                Context context = AppContext.getContext();
                // Border uses the 50 shade and the background below the 20 shade of the same hue,
                // chosen by the same comparison.
                int color = ContextExtensionsKt.getColor(context, Gender.FEMALE.name().equals(AppSettings.getOtherGender()) ? kr.pelvara.common.R.color.red50 : kr.pelvara.common.R.color.blue50);
                circleImageView.setBorderColor(color);

                circleImageView = this.profileImage;
                context = AppContext.getContext();
                color = ContextExtensionsKt.getColor(context, Gender.FEMALE.name().equals(AppSettings.getOtherGender()) ? kr.pelvara.common.R.color.red20 : kr.pelvara.common.R.color.blue20);
                circleImageView.setCircleBackgroundColor(color);
                Glide.with(this.profileImage).load(AppSettings.getOtherProfileImage()).into(this.profileImage);
            }
            // Messages from this side hide both shared views entirely.
            this.profileImage.setVisibility(otherMessage ? 0 : 8);
            this.strangerName.setVisibility(otherMessage ? 0 : 8);
        }
    }

    protected final ViewGroup getLayout() {
        return this.layout;
    }

    protected Message message;

    /**
     * Order matters: error hides the icon, then progress wins over read, and read over delivered.
     * If none hold, the previous image is left as it was.
     */
    protected final void updateReadCheck(ImageView imageView) {
        if (this.message.getError()) {
            imageView.setVisibility(8);
            return;
        }
        imageView.setVisibility(0);
        if (this.message.getProgress()) {
            imageView.setImageResource(kr.pelvara.common.R.drawable.ic_action_query_builder);
            return;
        }
        if (this.message.getRead()) {
            imageView.setImageResource(kr.pelvara.common.R.drawable.ic_action_done_all);
            return;
        }
        if (this.message.isDelivered()) {
            imageView.setImageResource(kr.pelvara.common.R.drawable.ic_action_done);
        }
    }

    /**
     * Pattern "a hh:mm" gives a 12-hour time with the AM/PM marker first, for example "PM 03:07",
     * in the default locale.
     */
    protected final void bindSentAt(TextView textView) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");
        Date date = this.message.getSentAt();
        textView.setText((CharSequence) simpleDateFormat.format(date));
    }

    protected final void updateError(ImageView imageView) {
        imageView.setVisibility(this.message.getError() ? 0 : 8);
    }
}
