/*
 * Shows a screen that lists FAQs fetched from the chatting API, plus a feedback text that opens a
 * dialog. Each FAQ is a row whose answer opens and closes on tap. onCreate sets up the list and
 * requests the data, and a FaqAdapter is created over the list once it arrives. Each row's open
 * state lives in its FaqViewHolder and is mirrored in the adapter's position set. bindFaq reads
 * that set so a recycled row shows the state of the item it now binds, and ExpandToggleListener
 * changes the state on tap.
 */
package kr.pelvara.common.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.pelvara.common.R;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ViewUtils;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.widget.FeedbackDialog;
import kr.pelvara.common.widget.GridSpacingItemDecoration;

public final class FaqActivity extends RxAppCompatActivity {
    /**
     * Lazily created map from id to view, used by findCachedViewById. It is a raw type keyed by
     * the boxed int id.
     */
    private HashMap viewCache;

    /**
     * Binds each FaqDto to a row; rows start collapsed until their FAQ is expanded.
     */
    public final class FaqAdapter extends RecyclerView.Adapter {
        private final List<FaqDto> items;
        /** Positions of the expanded FAQs, so a recycled row shows the state of the FAQ it binds. */
        private final Set<Integer> expandedPositions = new HashSet<>();

        public FaqAdapter(final List<FaqDto> dataList) {
            super();
            this.items = dataList;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return (RecyclerView.ViewHolder) createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFaq((FaqViewHolder) holder, position);
        }

        /**
         * Fills one row for a position. It restores the row's open state from expandedPositions,
         * sets the title and content, and matches the content visibility and arrow to that state.
         * It then attaches a fresh ExpandToggleListener for this FAQ and holder, so a rebound
         * holder never keeps the open state or listener of the item it showed before.
         */
        public void bindFaq(FaqViewHolder viewHolder, int position) {
            FaqDto faq = items.get(position);
            // This goes through setExpanded, which also writes the set: a true value re-adds the
            // position and a false one removes it.
            viewHolder.setExpanded(expandedPositions.contains(position));
            View itemView = viewHolder.itemView;
            TextView textViewFaqTitle = (TextView)itemView.findViewById(R.id.textViewFaqTitle);
            textViewFaqTitle.setText((CharSequence)faq.getTitle());
            TextView textViewFaqContent = (TextView)itemView.findViewById(R.id.textViewFaqContent);
            textViewFaqContent.setText((CharSequence)faq.getContent());
            int visibility;
            if (viewHolder.isExpanded()) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            textViewFaqContent.setVisibility(visibility);
            ((ImageView)itemView.findViewById(R.id.imageViewArrowFaq)).setImageResource(viewHolder.isExpanded() ? R.drawable.ic_hardware_keyboard_arrow_up : R.drawable.ic_hardware_keyboard_arrow_down);
            ((RelativeLayout)itemView.findViewById(R.id.layoutFaqRoot)).setOnClickListener((View.OnClickListener)new ExpandToggleListener(itemView, faq, viewHolder));
        }

        public FaqViewHolder createHolder(ViewGroup parent, int viewType) {
            return new FaqViewHolder(parent);
        }

        public final class FaqViewHolder extends RecyclerView.ViewHolder {
            /**
             * Expanded state of the FAQ bound now; the adapter keeps it by position for rebinding.
             */
            private boolean expanded;

            /**
             * Inflates row_faq without attaching it, because RecyclerView adds the row to the
             * parent itself.
             */
            public FaqViewHolder(final ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_faq, parent, false));
            }

            public final boolean isExpanded() {
                return this.expanded;
            }

            /**
             * Updates the flag and the adapter's set together, keyed by getAdapterPosition at call
             * time. For example, expanding row 3 adds 3 to the set and collapsing it removes 3.
             */
            public final void setExpanded(final boolean expanded) {
                this.expanded = expanded;
                if (expanded) {
                    expandedPositions.add(getAdapterPosition());
                } else {
                    expandedPositions.remove(getAdapterPosition());
                }
            }
        }
    }

    /**
     * Returns the view with the given id, looking it up once and then serving it from viewCache. A
     * lookup that found nothing is stored as null, so it is retried on the next call.
     */
    public View findCachedViewById(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View value = (View)this.viewCache.get(id);
        if (value == null) {
            value = this.findViewById(id);
            this.viewCache.put(id, value);
        }
        return value;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_faq);
        this.setTitle(R.string.faq);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Zero elevation removes the action bar shadow. The up arrow enabled next is handled
            // in onOptionsItemSelected.
            actionBar.setElevation(0.0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RecyclerView listViewFaq = (RecyclerView)this.findCachedViewById(R.id.listViewFaq);
        listViewFaq.setLayoutManager((RecyclerView.LayoutManager)new LinearLayoutManager((Context) this));
        ((RecyclerView)this.findCachedViewById(R.id.listViewFaq)).addItemDecoration((RecyclerView.ItemDecoration)new GridSpacingItemDecoration(0, (int) ViewUtils.dpToPx(1)));
        Context context = (Context) this;
        // The callback receives the fetched list and only then installs the adapter, so the list
        // shows no rows until the data arrives.
        RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi().getFaqs(), context, (Function1<List<FaqDto>, Unit>) faqList -> {
            RecyclerView faqListView = (RecyclerView)this.findCachedViewById(R.id.listViewFaq);
            faqListView.setAdapter((RecyclerView.Adapter)new FaqAdapter((List<FaqDto>) faqList));
            return Unit.INSTANCE;
        }, null);
        ((TextView)this.findCachedViewById(R.id.textViewFeedback)).setOnClickListener((View.OnClickListener) view -> {
            FeedbackDialog feedbackDialog = new FeedbackDialog();
            this.getSupportFragmentManager().beginTransaction().add(feedbackDialog, "FeedbackDialog").commit();
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // android.R.id.home is the action bar up button enabled in onCreate; it closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // Any other item is left to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }
}
