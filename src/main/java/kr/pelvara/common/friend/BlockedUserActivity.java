/*
 * Lists the users blocked on the chatting server and lets the user unblock them from a bottom
 * sheet menu. onCreate inflates the layout, sets up the action bar and gives the RecyclerView a
 * linear layout manager, then calls loadBlockedUsers. Each successful fetch replaces the adapter
 * with a fresh BlockedUserAdapter. Tapping a row opens a menu whose unblock action calls the
 * unblock API and, on success, runs loadBlockedUsers again so the whole list is rebuilt. Views of
 * the activity are looked up through a lazily created id cache.
 */
package kr.pelvara.common.friend;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.DateFormatter;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.http.RetrofitManager;

import ru.whalemare.sheetmenu.ActionItem;
import ru.whalemare.sheetmenu.SheetMenu;

public final class BlockedUserActivity extends RxAppCompatActivity {
    /**
     * Maps view ids to views found in the activity's content; created on first use by
     * findCachedViewById.
     */
    private HashMap<Integer, View> viewCache;

    public final class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.BlockedUserViewHolder> {
        /**
         * Rows are read from this list by position, so its size is the row count.
         */
        private final List<OtherUserDto> items;

        public BlockedUserAdapter(List<OtherUserDto> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BlockedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row shares one layout, so viewType is ignored and each holder inflates the
            // same row view.
            return new BlockedUserViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(BlockedUserViewHolder holder, int position) {
            // Rows are recycled, so every text, image, color and listener is set again here for
            // the user at this position.
            OtherUserDto user = items.get(position);
            View itemView = holder.itemView;

            TextView textViewNickname = (TextView) itemView.findViewById(R.id.textViewNickname);
            textViewNickname.setText(user.getNickname());
            TextView textViewCountry = (TextView) itemView.findViewById(R.id.textViewCountry);
            textViewCountry.setText(DateFormatter.getCountryName(user.getCountryCode()));

            // Cancels any Glide load still aimed at this recycled avatar view, so an earlier
            // user's image can't arrive after the new one is requested.
            Glide.with(BlockedUserActivity.this).clear((CircleImageView) itemView.findViewById(R.id.imageViewGender));
            CircleImageView imageViewGender = (CircleImageView) itemView.findViewById(R.id.imageViewGender);
            // FEMALE gets red border and background shades; any other gender value, including
            // none, gets blue.
            imageViewGender.setBorderColor(ContextExtensionsKt.getColor(BlockedUserActivity.this,
                    Gender.FEMALE == user.getGender() ? R.color.red50 : R.color.blue50));
            imageViewGender.setCircleBackgroundColor(ContextExtensionsKt.getColor(BlockedUserActivity.this,
                    Gender.FEMALE == user.getGender() ? R.color.red20 : R.color.blue20));
            Glide.with(imageViewGender)
                    .load(user.getAvatarLink())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageViewGender);

            imageViewGender.setOnClickListener(null);

            // The listener captures this row's user, so the menu title and the unblock call use
            // the user bound here.
            itemView.setOnClickListener(view -> {
                Function1<ActionItem, Unit> onMenuItemClick = item -> {
                    // Any other menu item id is ignored.
                    if (item.getId() == R.id.action_unblock) {
                        ProcessExtensionsKt.processNoAlert$default(
                                ChattingApiProvider.getChattingApi().unblockUser(Long.valueOf(user.getRanchatUserId())),
                                BlockedUserActivity.this, () -> {
                                    // Refetches the full list after a successful unblock instead
                                    // of removing the row locally.
                                    loadBlockedUsers();
                                    return Unit.INSTANCE;
                                }, null, 4, null);
                    }
                    return Unit.INSTANCE;
                };
                new SheetMenu(BlockedUserActivity.this, R.menu.menu_blocked_friend,
                        user.getNickname(), onMenuItemClick)
                        .show(BlockedUserActivity.this);
            });
        }

        public final class BlockedUserViewHolder extends RecyclerView.ViewHolder {
            public BlockedUserViewHolder(ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_blocked_other_user, parent, false));
            }
        }
    }

    private void loadBlockedUsers() {
        // On success the returned list is wrapped in a new adapter each time, so the RecyclerView
        // shows exactly the latest server result.
        RxExtensionsKt.processWithProgress$default(
                RetrofitManager.INSTANCE.getChattingServerApi().getBlockedUsers(),
                this, users -> {
                    RecyclerView listViewBlockedUser = (RecyclerView) findCachedViewById(R.id.listViewBlockedUser);
                    listViewBlockedUser.setAdapter(new BlockedUserAdapter((List<OtherUserDto>) users));
                    return Unit.INSTANCE;
                }, null, 4, null);
    }

    // Looks up views by id once and keeps them for later calls
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null lookup result is stored as null, so get still returns null next time and the id
        // is searched again.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.blocked_user_list);

        // Set once here; loadBlockedUsers only swaps adapters and relies on this manager being in
        // place.
        RecyclerView listViewBlockedUser = (RecyclerView) findCachedViewById(R.id.listViewBlockedUser);
        listViewBlockedUser.setLayoutManager(new LinearLayoutManager(this));

        loadBlockedUsers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow enabled in onCreate is handled; it finishes the activity rather than
        // opening a parent screen.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }
}
