/*
 * Shows the user's matching histories and lets them act on each matched person. onCreate inflates
 * the layout, requests the histories from the chatting server and passes the result to
 * HistoryLoadedCallback, which attaches a MatchingHistoryAdapter over the list. The adapter binds
 * each row's gender colors, avatar, nickname and time. Tapping a row opens a sheet menu whose
 * choice either loads the user's own info and then opens SendMailDialog, or asks
 * FriendRequestHelper to add that person. All view lookups share one id-to-view cache.
 */
package kr.pelvara.common.matching;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.R;
import kr.pelvara.common.Gender;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.DateFormatter;
import kr.pelvara.common.extensions.FriendRequestHelper;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.friend.SendMailDialog;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.widget.GridSpacingItemDecoration;

import ru.whalemare.sheetmenu.ActionItem;
import ru.whalemare.sheetmenu.SheetMenu;
import ru.whalemare.sheetmenu.layout.LinearLayoutProvider;

public final class MatchingHistoryActivity extends RxAppCompatActivity {
  /**
   * Maps view ids to views for findCachedViewById; it is created lazily on the first lookup.
   */
  private HashMap viewCache;

  /**
   * Returns the cached view for the id, or calls findViewById and stores the result. A null result
   * is stored too, but it reads back as a miss, so a later call searches again. Lookups only find
   * views after setContentView has run.
   */
  public View findCachedViewById(int id) {
    if (viewCache == null) {
      viewCache = new HashMap();
    }
    View view = (View) viewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      viewCache.put(id, view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // This must come before any findCachedViewById call, because every lookup searches the
    // inflated layout.
    setContentView(R.layout.activity_matching_history);
    setTitle(R.string.matching_history);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setElevation(0);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    RecyclerView recyclerView
        = (RecyclerView) findCachedViewById(R.id.recyclerViewMatchingHistory);
    // Kotlin null check: it throws at once if the layout has no view with this id.
    Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recyclerViewMatchingHistory");
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    ((RecyclerView) findCachedViewById(R.id.recyclerViewMatchingHistory))
        .addItemDecoration(new GridSpacingItemDecoration(0, 0));

    // A Kotlin one-argument function that the progress helper calls with the loaded list; invoke
    // casts the argument and forwards it to onHistoryLoaded.
    final class HistoryLoadedCallback extends Lambda implements Function1 {
      HistoryLoadedCallback() {
        super(1);
      }

      public final void onHistoryLoaded(List<MatchingHistoryDto> histories) {
        Intrinsics.checkParameterIsNotNull(histories, "histories");
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(
            R.id.recyclerViewMatchingHistory);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recyclerViewMatchingHistory");
        // The adapter is attached only once data arrives, so the list stays empty until the
        // request succeeds.
        recyclerView.setAdapter(new MatchingHistoryAdapter(histories));
      }

      @Override public Object invoke(Object t) {
        onHistoryLoaded((List<MatchingHistoryDto>) t);
        return kotlin.Unit.INSTANCE;
      }
    }

    // Handed below to processWithProgress$default together with this activity and the history
    // request.
    Function1 onLoaded = new HistoryLoadedCallback();

    // 4 is Kotlin's default-argument mask: the argument after the callback takes its default
    RxExtensionsKt.processWithProgress$default(
        RetrofitManager.INSTANCE.getChattingServerApi().getMatchingHistories(),
        this, onLoaded, null, 4, null);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    Intrinsics.checkParameterIsNotNull(item, "item");
    // android.R.id.home is the up arrow enabled on the action bar, and tapping it finishes this
    // screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * An inner class, so its rows can use the activity for colors, the fragment manager and as the
   * context for the menu and the requests.
   */
  public final class MatchingHistoryAdapter
      extends RecyclerView.Adapter<MatchingHistoryAdapter.MatchingHistoryViewHolder> {
    /**
     * The list is used as passed in, without a copy; its size is the row count and its index is
     * the bind position.
     */
    private final List<MatchingHistoryDto> items;

    @Override public int getItemCount() {
      return items.size();
    }

    @Override public void onBindViewHolder(MatchingHistoryViewHolder holder,
        final int position) {
      Intrinsics.checkParameterIsNotNull(holder, "holder");

      // Final, so the click listener and the nested callbacks capture this row's data as it was at
      // bind time.
      final MatchingHistoryDto item = items.get(position);

      {
        final View itemView = holder.itemView;

        {
          CircleImageView imageViewGender
              = (CircleImageView) itemView.findViewById(R.id.imageViewGender);
          Intrinsics.checkExpressionValueIsNotNull(imageViewGender, "imageViewGender");
          // MALE gets the blue border and background; any other gender value, including a missing
          // one, falls to the red pair.
          imageViewGender.setBorderColor(item.getGender() == Gender.MALE
              ?
              ContextExtensionsKt.getColor(MatchingHistoryActivity.this, R.color.blue50)
              : ContextExtensionsKt.getColor(MatchingHistoryActivity.this, R.color.red50));
          imageViewGender.setCircleBackgroundColor(
              item.getGender() == Gender.MALE ? ContextExtensionsKt.getColor(MatchingHistoryActivity.this,
                  R.color.blue20)
                  : ContextExtensionsKt.getColor(MatchingHistoryActivity.this, R.color.red20));

          // Glide is scoped to the image view and loads the avatar link into that same view.
          RequestBuilder<Drawable> request = Glide.with(
              (CircleImageView) itemView.findViewById(R.id.imageViewGender))
              .load(item.getAvatarLink());

          // dontAnimate skips Glide's transition when the image appears, and DiskCacheStrategy.ALL
          // keeps both the source and the transformed image in the disk cache.
          request.dontAnimate()
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .into((CircleImageView) itemView.findViewById(R.id.imageViewGender));

          TextView textViewNickname
              = (TextView) itemView.findViewById(R.id.textViewNickname);
          Intrinsics.checkExpressionValueIsNotNull(textViewNickname, "textViewNickname");
          textViewNickname.setText(item.getNickname());

          TextView textViewMatchedAt
              = (TextView) itemView.findViewById(R.id.textViewMatchedAt);
          Intrinsics.checkExpressionValueIsNotNull(textViewMatchedAt, "textViewMatchedAt");
          textViewMatchedAt.setText(DateFormatter.formatRelativeTime(item.getCreatedAt()));
        }
      }

      // The listener is replaced on every bind, so a recycled row always acts on the item it
      // currently shows.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override final public void onClick(View v) {
          final class MenuItemSelectedCallback extends Lambda implements Function1 {
            MenuItemSelectedCallback() {
              super(1);
            }

            /**
             * Dispatches on the chosen menu item's id; ids other than send-mail and add-room do
             * nothing.
             */
            public final void onItemSelected(ActionItem menuItem) {
              Intrinsics.checkParameterIsNotNull(menuItem, "menuItem");

              int itemId = menuItem.getId();
              if (itemId == R.id.action_send_mail) {
                final class UserLoadedCallback extends Lambda implements Function1 {
                  UserLoadedCallback() {
                    super(1);
                  }

                  /**
                   * The dialog needs the current user's own info and the recipient id, so it opens
                   * only after getRanchatUser succeeds.
                   */
                  public final void onUserLoaded(RanchatUserDto myInfo) {
                    Intrinsics.checkParameterIsNotNull(myInfo, "myInfo");

                    SendMailDialog sendMailDialog = new SendMailDialog();
                    sendMailDialog.setMyInfo(myInfo);
                    // The recipient is the tapped row's user id, boxed as a Long.
                    sendMailDialog.setRecipientId(Long.valueOf(item.getUserId()));

                    // The dialog is added through a fragment transaction under the tag
                    // "SendMailDialog"; commit schedules the add rather than running it at once.
                    getSupportFragmentManager().beginTransaction()
                        .add(sendMailDialog, "SendMailDialog")
                        .commit();
                  }

                  @Override public Object invoke(Object t) {
                    onUserLoaded((RanchatUserDto) t);
                    return kotlin.Unit.INSTANCE;
                  }
                }

                Function1 onLoaded = new UserLoadedCallback();

                // The own-user request runs with this activity, and UserLoadedCallback receives
                // its result.
                RxExtensionsKt.processWithProgress$default(
                    ChattingApiProvider.getChattingApi().getRanchatUser(),
                    MatchingHistoryActivity.this, onLoaded, null, 4, null);
              } else if (itemId == R.id.action_add_room) {
                // The add-friend path needs no extra data, so it passes the activity and the row's
                // user id straight to the helper.
                FriendRequestHelper.requestAddFriend(MatchingHistoryActivity.this,
                    item.getUserId());
              }
            }

            @Override public Object invoke(Object t) {
              onItemSelected((ActionItem) t);
              return Unit.INSTANCE;
            }
          }

          // Builds the sheet from R.menu.menu_friend and the row's nickname, and routes the chosen
          // item to MenuItemSelectedCallback.
          SheetMenu sheetMenu = new SheetMenu(MatchingHistoryActivity.this,
              R.menu.menu_friend, item.getNickname(),
              new MenuItemSelectedCallback(), new LinearLayoutProvider());

          sheetMenu.show(MatchingHistoryActivity.this);
        }
      });
    }

    /**
     * There is one row type, so viewType is ignored and every holder inflates the same layout.
     */
    @Override public MatchingHistoryViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      Intrinsics.checkParameterIsNotNull(parent, "parent");
      return new MatchingHistoryViewHolder(parent);
    }

    public MatchingHistoryAdapter(List<MatchingHistoryDto> dataList) {
      super();
      Intrinsics.checkParameterIsNotNull(dataList, "dataList");

      this.items = dataList;
    }

    /**
     * Inflates row_matching_history against the parent with attachToRoot false, so it gets the
     * parent's layout params while RecyclerView attaches the row itself.
     */
    public final class MatchingHistoryViewHolder extends RecyclerView.ViewHolder {
      public MatchingHistoryViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_matching_history, parent, false));
        Intrinsics.checkParameterIsNotNull(parent, "parent");
      }
    }
  }
}
