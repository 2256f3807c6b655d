/*
 * Shows the user's received messages in a pull-to-refresh list and lets them delete a message,
 * block its sender, or reply through a mail dialog. onCreate wires the list, the refresh gesture
 * and the bulk-message button, then calls loadMessages, which fetches the list and installs a new
 * MessageAdapter. The row buttons call the chat API: delete installs the list returned by the
 * server, while block reloads through loadMessages. Views are looked up through findCachedView,
 * whose id-to-view map is shared by the activity and all adapter callbacks.
 */
package kr.pelvara.common.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.ParticipantEvent;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.DateFormatter;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

public final class MailBoxActivity extends RxAppCompatActivity {

  /**
   * Lazily created map from a boxed view id to the View found for it; it is raw-typed, so
   * findCachedView casts values back to View.
   */
  private HashMap viewCache;
  /**
   * Holds the adapter from whichever load or delete callback ran last; each of those builds a new
   * adapter instead of updating this one.
   */
  private MessageAdapter adapter;

  /**
   * Fetches the message list and replaces the whole adapter when it arrives, so a refresh rebuilds
   * every row instead of diffing. The refresh spinner is stopped on success and on failure.
   */
  private final void loadMessages() {
      // The first callback handles a received list; the second only stops the spinner, so a failed
      // refresh leaves the previously installed adapter and its rows on screen.
      RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi()
                      .getMessages(), this, new Function1<List<MessageDto>, Unit>() {

          // invoke forwards to this method and returns Unit, which the Kotlin function type
          // requires; the same pattern is used by every callback in this file.
          public final void onMessagesLoaded(List<MessageDto> messages) {
              // The adapter keeps the received list itself rather than a copy, so the list must
              // not be changed after this point.
              adapter = new MailBoxActivity.MessageAdapter(messages);
              RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.listViewMessage);
              recyclerView.setAdapter(adapter);
              SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage);
              refreshLayout.setRefreshing(false);
          }

          @Override
          public Unit invoke(List<MessageDto> messages) {
              this.onMessagesLoaded(messages);
              return Unit.INSTANCE;
          }
      }, new Function0<Unit>() {
          @Override
          public Unit invoke() {
              ((SwipeRefreshLayout) findCachedView(R.id.swipeRefreshLayoutMessage)).setRefreshing(false);
              return Unit.INSTANCE;
          }
      });
  }

  /**
   * Searches the hierarchy only the first time an id is requested and returns the stored view
   * after that. A null result from findViewById is stored too, but get then returns null again, so
   * the search simply repeats. The map is never cleared, so it relies on setContentView being
   * called once, before the first lookup.
   */
  public View findCachedView(int viewId) {
      if(this.viewCache == null) {
        this.viewCache = new HashMap();
    }

        View view = (View)this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
      view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
    }

      return view;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Every findCachedView call below depends on this layout already being set.
      this.setContentView(R.layout.activity_message);
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
          // Zero elevation removes the action bar shadow; the up arrow enabled here is handled in
          // onOptionsItemSelected.
          actionBar.setElevation(0.0F);
          actionBar.setDisplayHomeAsUpEnabled(true);
    }

      this.setTitle(R.string.mailbox);
      RecyclerView recyclerView = (RecyclerView) this.findCachedView(R.id.listViewMessage);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      ((SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayoutMessage)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public final void onRefresh() {
              // Pull-to-refresh reuses loadMessages, and its callbacks turn the spinner off.
              MailBoxActivity.this.loadMessages();
          }
      });
      ((SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayoutMessage)).setColorSchemeResources(new int[]{R.color.colorAccent});
      // Initial fetch without a pull gesture; it runs once for each creation of the activity, so a
      // recreated activity fetches again.
      this.loadMessages();
      // Posts an empty ParticipantEvent on the shared bus once per creation, right after the first
      // load is started.
      EventBus.getInstance().post(new ParticipantEvent());
      ((FloatingActionButton)this.findCachedView(R.id.fabBulkMessage)).setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
              MailBoxActivity.this.startActivity(new Intent(MailBoxActivity.this, BulkMessageActivity.class));
          }
      });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // The action bar up arrow closes this screen; any other item falls through to the default
      // handling.
      if(item.getItemId() == android.R.id.home) {
          this.finish();
          return true;
      } else {
          return super.onOptionsItemSelected(item);
    }
  }

    /**
     * Shows one message per row from a list it never changes, so new data always means building a
     * new adapter.
     */
    public final class MessageAdapter extends RecyclerView.Adapter {

        private final List messages;

        public MessageAdapter(List dataList) {
            super();
            this.messages = dataList;
        }

        @Override
        public int getItemCount() {
            // Requires a non-null list; an empty list simply shows no rows.
            return this.messages.size();
        }

        /**
         * Reached through onCreateViewHolder; viewType is ignored because every row uses the same
         * layout.
         */
        public MessageAdapter.MessageViewHolder createHolder(ViewGroup parent, int viewType) {
            return new MessageAdapter.MessageViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((MessageAdapter.MessageViewHolder) holder, position);
        }

        /**
         * Sets every text, listener and image of a recycled row so nothing from its previous
         * message carries over. The listeners capture the message rather than the position, so
         * they act on the message shown when the row was bound.
         */
        public void bindHolder(MessageAdapter.MessageViewHolder holder, int position) {
            final MessageDto message = (MessageDto) this.messages.get(position);
            View itemView = holder.itemView;
            TextView textView = (TextView) itemView.findViewById(R.id.textViewCreatedAt);
            textView.setText(DateFormatter.formatRelativeTime(message.getCreatedAt()));
            textView = (TextView) itemView.findViewById(R.id.textViewNickname);
            textView.setText(message.getNickname());
            textView = (TextView) itemView.findViewById(R.id.textViewContent);
            textView.setText(message.getContent());
            ((ImageButton) itemView.findViewById(R.id.buttonDelete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    (new AlertDialog.Builder(MailBoxActivity.this)).setMessage(R.string.confirm_delete).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Deletion runs only after the user confirms. The response is an
                            // updated message list that replaces the adapter directly instead of
                            // triggering a reload. No failure callback is passed.
                            RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi().deleteMessage(Long.valueOf(message.getMessageId())), MailBoxActivity.this, new Function1<List<MessageDto>, Unit>() {
                                public final void onMessagesLoaded(List<MessageDto> messages) {
                                    adapter = new MailBoxActivity.MessageAdapter(messages);
                                    RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.listViewMessage);
                                    recyclerView.setAdapter(adapter);
                                }

                                @Override
                                public Unit invoke(List<MessageDto> messages) {
                                    this.onMessagesLoaded(messages);
                                    return Unit.INSTANCE;
                                }
                            }, null);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            });
            ((ImageButton) itemView.findViewById(R.id.buttonBan)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    (new AlertDialog.Builder(MailBoxActivity.this)).setMessage(R.string.confirm_ban).setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Blocking also needs confirmation; on completion the list is reloaded
                            // through loadMessages, because this call returns no list to install.
                            ProcessExtensionsKt.processNoAlert(ChattingApiProvider.getChattingApi().blockUser(Long.valueOf(message.getUserId())), MailBoxActivity.this, new Function0<Unit>() {
                                public final void reload() {
                                    MailBoxActivity.this.loadMessages();
                                }

                                @Override
                                public Unit invoke() {
                                    this.reload();
                                    return Unit.INSTANCE;
                                }
                            }, null);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            });
            // Clearing the view first cancels any Glide request started for the row's previous
            // message, so that request cannot draw an old avatar over this one after recycling.
            Glide.with(MailBoxActivity.this).clear((CircleImageView) itemView.findViewById(R.id.imageViewGender));
            CircleImageView genderView = (CircleImageView) itemView.findViewById(R.id.imageViewGender);
            // Only Gender.FEMALE gets the red shades; any other value, including null, gets blue.
            // The background on the next lines follows the same rule.
            genderView.setBorderColor(ContextExtensionsKt.getColor(MailBoxActivity.this, Gender.FEMALE == message.getGender()?R.color.red50: R.color.blue50));
            genderView = (CircleImageView) itemView.findViewById(R.id.imageViewGender);
            genderView.setCircleBackgroundColor(ContextExtensionsKt.getColor(MailBoxActivity.this, Gender.FEMALE == message.getGender()?R.color.red20: R.color.blue20));
            // Loads the avatar without a fade animation and caches both the source and the
            // transformed image on disk.
            Glide.with(MailBoxActivity.this)
                    .load(message.getAvatarLink())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((CircleImageView) itemView.findViewById(R.id.imageViewGender));
            ((CircleImageView) itemView.findViewById(R.id.imageViewGender)).setOnClickListener(null);
            // Tapping a row first fetches the current user's own profile, which SendMailDialog
            // needs together with the message sender as recipient; the dialog is then added as a
            // fragment tagged SendMailDialog.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi()
                                    .getRanchatUser(), MailBoxActivity.this, new Function1<RanchatUserDto, Unit>() {
                        public final void onUserLoaded(RanchatUserDto myInfo) {
                            SendMailDialog dialog = new SendMailDialog();
                            dialog.setMyInfo(myInfo);
                            dialog.setRecipientId(Long.valueOf(message.getUserId()));
                            MailBoxActivity.this
                                    .getSupportFragmentManager().beginTransaction()
                                    .add(dialog, "SendMailDialog")
                                    .commit();
                        }

                        @Override
                        public Unit invoke(RanchatUserDto myInfo) {
                            this.onUserLoaded(myInfo);
                            return Unit.INSTANCE;
                        }
                    }, null);
                }
            });
        }

        @Override
        public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        public final class MessageViewHolder extends RecyclerView.ViewHolder {
            /**
             * attachToRoot is false so that RecyclerView can attach the inflated row itself.
             */
            public MessageViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message, parent, false));
            }
        }
  }
}
