/*
 * Handles messages whose type is UNKNOWN. It shows only their sent time and makes a tap on the
 * whole row open this app's store page through a market URI. Of these holders, this is the only
 * one that attaches its click listener to the full row view rather than to a view inside its own
 * sub-layout.
 */
package kr.pelvara.common.chatting.bubble;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

/**
 * Unknown message view holder.
 */
public final class UnknownViewHolder extends MessageViewHolder {
    public UnknownViewHolder(View view, Function0<Unit> notifyListener) {
        super(view, R.id.layoutMessageUnknown, notifyListener);

        // The row view is kept because the click listener goes on the whole row, not only on this
        // holder's sub-layout.
        this.parentView = view;
        this.receivedAt = this.parentView.findViewById(R.id.textViewUnknownReceivedAt);
    }

    @Override
    public boolean accepts(Message.MessageType messageType) {
        return Message.MessageType.UNKNOWN == messageType;
    }

    private final TextView receivedAt;

    private final View parentView;

    @Override
    public void bindContent(Message message) {
        // Uses the same "a hh:mm" pattern as bindSentAt, but formats the argument directly instead
        // of the stored field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a hh:mm");

        this.receivedAt.setText(simpleDateFormat.format(message.getSentAt()));
        // Tapping an unsupported message opens the app's store page
        this.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Context context = UnknownViewHolder.this.parentView.getContext();
                // Builds the store URI from the running app's package name, so it points to
                // whatever app this code is packaged in.
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                UnknownViewHolder.this.parentView.getContext().startActivity(intent);
            }
        });
    }
}
