/*
 * Settings screen that lists the stored auto-greeting messages, lets the user add and delete them,
 * and toggles the feature. onCreate fills a RecyclerView from AutoGreetingMessageCache.loadAll and
 * wires a floating button to open AddAutoGreetingDialog. That dialog's confirm callback reloads
 * the list and turns the switch on. The switch writes its state to the boolean preference
 * "auto.greeting.message". Tapping a message asks for confirmation, then deletes it by id and
 * reloads. Every reload installs a new adapter built from a fresh loadAll snapshot instead of
 * updating the old one.
 */
package kr.pelvara.common.setting.premium;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.R;
import kr.pelvara.common.common.AppContext;
import kr.pelvara.common.entity.AutoGreetingMessage;
import kr.pelvara.common.entity.message.AutoGreetingMessageCache;
import kr.pelvara.common.extensions.ViewUtils;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.widget.GridSpacingItemDecoration;

public final class AutoGreetingMessageActivity extends RxAppCompatActivity {
   /**
    * Lazily created map from view id to View, filled by findCachedView and never cleared in this
    * class.
    */
   private HashMap viewCache;

   /**
    * Static entry point so the anonymous listeners below can reach the private loadMessages.
    */
   public static final void refreshMessages(AutoGreetingMessageActivity activity) {
      activity.loadMessages();
   }

   /**
    * Rebuilds the adapter from a fresh loadAll, so additions and deletions made through the cache
    * show up.
    */
   private final void loadMessages() {
      RecyclerView recyclerView = (RecyclerView) this.findCachedView(R.id.recyclerViewAutoGreetingMessage);
      Intrinsics.checkExpressionValueIsNotNull((Object) recyclerView, "recyclerViewAutoGreetingMessage");
      recyclerView.setAdapter(new AutoGreetingMessageActivity.AutoGreetingMessageAdapter(AutoGreetingMessageCache.INSTANCE.loadAll()));
   }

   /**
    * Memoizes findViewById per id; a null result is stored but reads back as null, so it is looked
    * up again next time.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(id));
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(Integer.valueOf(id), view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_auto_greeting_message);
      this.setTitle(R.string.auto_greeting_message);
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setElevation(0.0F);
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      RecyclerView recyclerView = (RecyclerView) this.findCachedView(R.id.recyclerViewAutoGreetingMessage);
      Intrinsics.checkExpressionValueIsNotNull((Object) recyclerView, "recyclerViewAutoGreetingMessage");
      // Vertical list; the next statement adds a spacing decoration of 3 dp converted to pixels.
      recyclerView.setLayoutManager(new LinearLayoutManager((Context)this));
      ((RecyclerView) this.findCachedView(R.id.recyclerViewAutoGreetingMessage))
              .addItemDecoration(new GridSpacingItemDecoration((int) ViewUtils.dpToPx(3), 0));
      recyclerView = (RecyclerView) this.findCachedView(R.id.recyclerViewAutoGreetingMessage);
      Intrinsics.checkExpressionValueIsNotNull((Object) recyclerView, "recyclerViewAutoGreetingMessage");
      recyclerView.setAdapter(new AutoGreetingMessageActivity.AutoGreetingMessageAdapter(AutoGreetingMessageCache.INSTANCE.loadAll()));
      FloatingActionButton fab = (FloatingActionButton) this.findCachedView(R.id.fabAddAutoGreetingMessage);
      fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // A new dialog is built on every tap, so each one gets its own confirm callback.
            final AddAutoGreetingDialog dialog = new AddAutoGreetingDialog();
            dialog.setOnConfirm(new Function0<Unit>() {
               @Override
               public Unit invoke() {
                  // After a message is added the list is reloaded and the feature is switched on.
                  // setChecked fires the listener only when the state changes, which then stores
                  // true.
                  AutoGreetingMessageActivity.refreshMessages(AutoGreetingMessageActivity.this);
                  SwitchCompat switchCompat = (SwitchCompat)AutoGreetingMessageActivity.this.findCachedView(R.id.switchAutoGreetingMessage);
                  Intrinsics.checkExpressionValueIsNotNull((Object)switchCompat, "switchAutoGreetingMessage");
                  switchCompat.setChecked(true);
                  return Unit.INSTANCE;
               }
            });
            // The dialog is shown by adding it under a tag in a fragment transaction; commit runs
            // asynchronously.
            AutoGreetingMessageActivity.this.getSupportFragmentManager().beginTransaction().add(dialog, "AddAutoGreetingDialog").commit();
         }
      });
      SwitchCompat switchCompat = (SwitchCompat)this.findCachedView(R.id.switchAutoGreetingMessage);
      // The listener is attached before the saved value is restored below. If that value differs
      // from the switch's current state, the restore also fires the listener, which writes the
      // same value back.
      switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
            PrefUtils.putBoolean("auto.greeting.message", isChecked);
         }
      });
      switchCompat = (SwitchCompat)this.findCachedView(R.id.switchAutoGreetingMessage);
      Intrinsics.checkExpressionValueIsNotNull((Object) switchCompat, "switchAutoGreetingMessage");
      // When the preference has never been written, the feature reads as off.
      switchCompat.setChecked(PrefUtils.getBoolean("auto.greeting.message", false));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkParameterIsNotNull(item, "item");
      boolean handled;
      // The action-bar up arrow closes this screen; all other items go to the default handling.
      if(item.getItemId() != android.R.id.home) {
         handled = super.onOptionsItemSelected(item);
      } else {
         this.finish();
         handled = true;
      }

      return handled;
   }

   /**
    * Adapter over one snapshot of messages; changes are shown by replacing the adapter, not by
    * notifying this one.
    */
   public final class AutoGreetingMessageAdapter extends RecyclerView.Adapter {
      private final List<AutoGreetingMessage> messages;

      public AutoGreetingMessageAdapter(List<? extends AutoGreetingMessage> dataList) {
         Intrinsics.checkParameterIsNotNull(dataList, "dataList");
         this.messages = (List<AutoGreetingMessage>) dataList;
      }

      /**
       * Sets the row text and makes a tap on it open a delete confirmation. Confirming deletes by
       * the message id and reloads the whole list.
       */
      public void bindMessage(AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingMessageViewHolder holder, int position) {
         Intrinsics.checkParameterIsNotNull(holder, "holder");
         final AutoGreetingMessage message = this.messages.get(position);
         View itemView = holder.itemView;
         TextView textView = (TextView)itemView.findViewById(R.id.textViewMessage);
         Intrinsics.checkExpressionValueIsNotNull((Object)textView, "textViewMessage");
         textView.setText((CharSequence)message.getMessage());
         ((TextView)itemView.findViewById(R.id.textViewMessage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               (new AlertDialog.Builder((Context)AutoGreetingMessageActivity.this)).setTitle((CharSequence)AppContext.getString(R.string.auto_greeting_message)).setMessage((CharSequence)AppContext.getString(R.string.auto_greeting_message_message)).setPositiveButton((CharSequence)AppContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                     AutoGreetingMessageCache cache = AutoGreetingMessageCache.INSTANCE;
                     Long id = message.getId();
                     // A null id fails this check with an exception before the value is unboxed.
                     Intrinsics.checkExpressionValueIsNotNull(id, "data.id");
                     cache.deleteById(id.longValue());
                     AutoGreetingMessageActivity.refreshMessages(AutoGreetingMessageActivity.this);
                  }
               }).setNegativeButton((CharSequence)AppContext.getString(R.string.cancel), (DialogInterface.OnClickListener)null).show();
            }
         });
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         // The cast holds because createHolder is the only source of holders for this adapter.
         this.bindMessage((AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingMessageViewHolder)holder, position);
      }

      @Override
      public int getItemCount() {
         return this.messages.size();
      }

      public AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingMessageViewHolder createHolder(ViewGroup parent, int viewType) {
         Intrinsics.checkParameterIsNotNull(parent, "parent");
         return new AutoGreetingMessageActivity.AutoGreetingMessageAdapter.AutoGreetingMessageViewHolder(parent);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return this.createHolder(parent, viewType);
      }

      /**
       * Row holder that inflates the row layout against the parent for layout params without
       * attaching it; RecyclerView attaches it later.
       */
      public final class AutoGreetingMessageViewHolder extends RecyclerView.ViewHolder {
         public AutoGreetingMessageViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_auto_greeting_message, parent, false));
         }
      }
   }
}
