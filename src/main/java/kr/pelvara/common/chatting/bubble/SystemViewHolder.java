/*
 * Shows a system message's text in its own sub-layout and accepts only the SYSTEM type. The shared
 * base bind() decides visibility and whether the name and avatar appear.
 */
package kr.pelvara.common.chatting.bubble;

import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

/**
 * System message view holder.
 */
public final class SystemViewHolder extends MessageViewHolder {
    public SystemViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, R.id.layoutMessageSystem, notifyListener);

        this.textView = view.findViewById(R.id.textViewMessageSystem);
    }

    private final TextView textView;

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.SYSTEM == messageType;
    }

    @Override
    public void bindContent(Message message) {
        bindText(message);
    }

    /**
     * The content string is shown unchanged, with no time or status icons.
     */
    public void bindText(Message message) {
        this.textView.setText(message.getContent());
    }
}
