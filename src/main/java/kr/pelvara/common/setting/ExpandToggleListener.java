/*
 * Handles a tap on one FAQ row. It flips the holder's expanded flag, then redraws that row to
 * match: the content text is shown or removed from layout, and the arrow points up when open and
 * down when closed.
 */
package kr.pelvara.common.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.pelvara.common.R;

final class ExpandToggleListener implements View.OnClickListener {
    final View itemView;
    final FaqDto faq;
    final FaqActivity.FaqAdapter.FaqViewHolder holder;

    ExpandToggleListener(final View itemView, final FaqDto faq, final FaqActivity.FaqAdapter.FaqViewHolder holder) {
        this.itemView = itemView;
        this.faq = faq;
        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {
        // The flag is toggled first because both view updates below read the new state. The holder
        // also records the new state by position.
        holder.setExpanded(!holder.isExpanded());
        final TextView textViewFaqContent = (TextView)itemView.findViewById(R.id.textViewFaqContent);
        int visibility;
        if (holder.isExpanded()) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }
        textViewFaqContent.setVisibility(visibility);
        ((ImageView)itemView.findViewById(R.id.imageViewArrowFaq)).setImageResource(holder.isExpanded() ? R.drawable.ic_hardware_keyboard_arrow_up : R.drawable.ic_hardware_keyboard_arrow_down);
    }
}
