/*
 * List adapter that displays Message rows in a chat. Every row uses one shared layout, which
 * MessageHolder wraps with one bubble view holder per message kind. bindMessage passes each
 * message to all 17 bubble holders. notifyDataSetChanged sorts the item list with Message's
 * ordering before redrawing, and each bubble holder receives a callback that triggers that same
 * sort and redraw.
 */
package kr.pelvara.common.chatting;

import android.content.Context;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Collections;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.bubble.AudioMeViewHolder;
import kr.pelvara.common.chatting.bubble.DisconnectViewHolder;
import kr.pelvara.common.chatting.bubble.FaceTalkMeViewHolder;
import kr.pelvara.common.chatting.bubble.ImageMeViewHolder;
import kr.pelvara.common.chatting.bubble.ImageTimeoutViewHolder;
import kr.pelvara.common.chatting.bubble.MeTextViewHolder;
import kr.pelvara.common.chatting.bubble.MeVoiceTalkViewHolder;
import kr.pelvara.common.chatting.bubble.MessageViewHolder;
import kr.pelvara.common.chatting.bubble.OtherAudioViewHolder;
import kr.pelvara.common.chatting.bubble.OtherFaceTalkViewHolder;
import kr.pelvara.common.chatting.bubble.OtherImageViewHolder;
import kr.pelvara.common.chatting.bubble.OtherTextHolder;
import kr.pelvara.common.chatting.bubble.OtherTimeoutImageHolder;
import kr.pelvara.common.chatting.bubble.OtherVideoHolder;
import kr.pelvara.common.chatting.bubble.OtherVoiceTalkHolder;
import kr.pelvara.common.chatting.bubble.SystemViewHolder;
import kr.pelvara.common.chatting.bubble.UnknownViewHolder;
import kr.pelvara.common.chatting.bubble.VideoMeViewHolder;
import kr.pelvara.common.common.BaseListAdapter;

/**
 * Items are Message objects and row holders are MessageHolder objects. Any sort-dependent
 * behaviour relies on Message.compareOrder.
 */
public final class MessageAdapter extends BaseListAdapter<Message, MessageAdapter.MessageHolder> {

    @Override
    public int getLayoutResId() {
        // One row layout hosts the views for every bubble kind; no layout is chosen per message
        // type.
        return R.layout.row_chatting;

    }

    /**
     * viewType is ignored, so every row gets the same holder type.
     */
    public MessageHolder createHolder(View parentView, int viewType) {
        Intrinsics.checkParameterIsNotNull(parentView, "parentView");
        return new MessageHolder(parentView);
    }

    @Override
    public void bindViewHolder(MessageAdapter.MessageHolder holder, Message data, int position) {
        // Delegates to bindMessage so both entry points run the same binding.
        bindMessage(holder, data, position);
    }

    public void bindMessage(MessageAdapter.MessageHolder holder, Message data, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Intrinsics.checkParameterIsNotNull(data, "data");
        // Every bubble holder receives the message whatever its type, with one call per holder
        // field, 17 in all. A new bubble kind needs a field, a getter, construction in
        // MessageHolder, and a call here.
        holder.getMyTextBubble().bind(data);
        holder.getOtherTextBubble().bind(data);
        holder.getMyImageBubble().bind(data);
        holder.getOtherImageBubble().bind(data);
        holder.getMyImageTimeoutBubble().bind(data);
        holder.getOtherImageTimeoutBubble().bind(data);
        holder.getMyAudioBubble().bind(data);
        holder.getOtherAudioBubble().bind(data);
        holder.getMyVideoBubble().bind(data);
        holder.getOtherVideoBubble().bind(data);
        holder.getMyFaceTalkBubble().bind(data);
        holder.getOtherFaceTalkBubble().bind(data);
        holder.getMyVoiceTalkBubble().bind(data);
        holder.getOtherVoiceTalkBubble().bind(data);
        holder.getDisconnectBubble().bind(data);
        holder.getSystemBubble().bind(data);
        holder.getUnknownBubble().bind(data);
    }

    @Override
    public MessageHolder createViewHolder(View parentView, int viewType) {
        return createHolder(parentView, viewType);
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts the backing list in place through Message.compareTo: ascending sentAt, with failed
        // or unsent messages last. getItems must return a mutable list, or Collections.sort throws
        // UnsupportedOperationException.
        Collections.sort(getItems());
        // Runs after the sort so redrawn rows read items in their new order.
        super.notifyDataSetChanged();
    }

    public MessageAdapter(Context context) {
        super(context);
        // The null check comes after super because a Java constructor must call super first.
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    /**
     * A non-static inner class, so it can reach MessageAdapter.this for the change callback. It
     * holds one bubble holder per message kind, all built on the same row view.
     */
    public final class MessageHolder {
        private MessageViewHolder meText;
        private MessageViewHolder otherText;
        private MessageViewHolder imageMe;
        private MessageViewHolder otherImage;
        private MessageViewHolder imageTimeout;
        private MessageViewHolder otherTimeoutImage;
        private MessageViewHolder audioMe;
        private MessageViewHolder otherAudio;
        private MessageViewHolder videoMe;
        private MessageViewHolder otherVideo;
        private MessageViewHolder faceTalkMe;
        private MessageViewHolder otherFaceTalk;
        private MessageViewHolder meVoiceTalk;
        private MessageViewHolder otherVoiceTalk;

        private MessageViewHolder disconnect;
        private MessageViewHolder system;
        private MessageViewHolder unknown;

        public final MessageViewHolder getMyTextBubble() {
            return meText;
        }

        public final MessageViewHolder getMyImageBubble() {
            return imageMe;
        }

        public final MessageViewHolder getMyAudioBubble() {
            return audioMe;
        }

        public final MessageViewHolder getMyVideoBubble() {
            return videoMe;
        }

        public final MessageViewHolder getMyImageTimeoutBubble() {
            return imageTimeout;
        }

        public final MessageViewHolder getMyFaceTalkBubble() {
            return faceTalkMe;
        }

        public final MessageViewHolder getMyVoiceTalkBubble() {
            return meVoiceTalk;
        }

        public final MessageViewHolder getOtherImageBubble() {
            return otherImage;
        }

        public final MessageViewHolder getOtherAudioBubble() {
            return otherAudio;
        }

        public final MessageViewHolder getOtherVideoBubble() {
            return otherVideo;
        }

        public final MessageViewHolder getOtherImageTimeoutBubble() {
            return otherTimeoutImage;
        }

        public final MessageViewHolder getOtherFaceTalkBubble() {
            return otherFaceTalk;
        }

        public final MessageViewHolder getOtherTextBubble() {
            return otherText;
        }

        public final MessageViewHolder getOtherVoiceTalkBubble() {
            return otherVoiceTalk;
        }

        public final MessageViewHolder getSystemBubble() {
            return system;
        }

        public final MessageViewHolder getDisconnectBubble() {
            return disconnect;
        }

        public final MessageViewHolder getUnknownBubble() {
            return unknown;
        }

        public MessageHolder(View parentView) {
            Intrinsics.checkParameterIsNotNull(parentView, "parentView");

            // Re-sorts and redraws the list when a bubble reports a change.
            final class NotifyListener extends Lambda implements Function0 {
                NotifyListener() {
                    // Lambda's constructor takes the function's arity, which is zero here to match
                    // Function0.
                    super(0);
                }

                public final void notifyChanged() {
                    MessageAdapter.this.notifyDataSetChanged();
                }

                @Override
                public Object invoke() {
                    notifyChanged();
                    // Function0 must return a value, so Unit.INSTANCE stands in for a void result.
                    return Unit.INSTANCE;
                }
            }

            // One listener instance is shared by all bubble holders in this row. Any of them
            // firing it re-sorts and redraws the whole list.
            Function0<Unit> notifyListener = (Function0)(new NotifyListener());
            // Every bubble holder is built on the same parentView, so each one looks up its own
            // views within the shared row layout.
            meText = new MeTextViewHolder(parentView, notifyListener);
            otherText = new OtherTextHolder(parentView, notifyListener);
            imageMe = new ImageMeViewHolder(parentView, notifyListener);
            otherImage = new OtherImageViewHolder(parentView, notifyListener);
            imageTimeout = new ImageTimeoutViewHolder(parentView, notifyListener);
            otherTimeoutImage = new OtherTimeoutImageHolder(parentView, notifyListener);
            audioMe = new AudioMeViewHolder(parentView, notifyListener);
            otherAudio = new OtherAudioViewHolder(parentView, notifyListener);
            videoMe = new VideoMeViewHolder(parentView, notifyListener);
            otherVideo = new OtherVideoHolder(parentView, notifyListener);
            faceTalkMe = new FaceTalkMeViewHolder(parentView, notifyListener);
            otherFaceTalk = new OtherFaceTalkViewHolder(parentView, notifyListener);
            meVoiceTalk = new MeVoiceTalkViewHolder(parentView, notifyListener);
            otherVoiceTalk = new OtherVoiceTalkHolder(parentView, notifyListener);

            // The three bubbles for non-chat rows (disconnect, system and unknown) take the same
            // view and callback as the chat bubbles.
            disconnect = new DisconnectViewHolder(parentView, notifyListener);
            system = new SystemViewHolder(parentView, notifyListener);
            unknown = new UnknownViewHolder(parentView, notifyListener);
        }
    }
}
