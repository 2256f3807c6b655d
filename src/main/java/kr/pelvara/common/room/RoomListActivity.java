/*
 * Shows the user's chat rooms in a RecyclerView with section headers. onRefresh fetches the rooms,
 * fills each one's last-message summary from RoomMessageCache and sorts them into the adapter. It
 * also drops cached messages of rooms the server no longer returns and posts whether any room is
 * unread. The activity's selectedRooms and actionMode are shared with RoomLongClickListener,
 * ActionModeCallback and the delete and block listeners. While actionMode is set, row taps toggle
 * selection instead of opening RoomActivity.
 */
package kr.pelvara.common.room;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.LogoutEvent;
import kr.pelvara.common.bus.event.RoomAllowEvent;
import kr.pelvara.common.bus.event.RoomMessageReadEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.entity.RoomMessage;
import kr.pelvara.common.entity.message.RoomMessageCache;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.DateFormatter;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.http.RetrofitManager;

/**
 * Screen listing the user's chat rooms; a pull to refresh, the first show, every resume, a logout,
 * a room's acceptance and incoming chat pushes all reload the list from the server.
 */
public final class RoomListActivity extends RxAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Its rows read selectedRooms and actionMode directly from this activity.
     */
    final RoomAdapter adapter = new RoomAdapter();
    /**
     * Insertion-ordered set of the rooms picked in action mode; contains and remove rely on
     * RoomDto equality, and onDestroyActionMode empties it.
     */
    final Set<RoomDto> selectedRooms = new LinkedHashSet<>();
    /**
     * Built on first use and then reused, so repeated refreshes update one snackbar instead of
     * stacking new ones.
     */
    private Snackbar snackbar;
    /**
     * Non-null only from the long press that starts the mode until onDestroyActionMode.
     */
    ActionMode actionMode;

    @Override
    public void onRefresh() {
        // One reload at a time: each one checks for and seeds the rooms' description messages.
        Observable observable = RetrofitManager.INSTANCE.getChattingServerApi().getRooms()
                .subscribeOn(Schedulers.single())
                .flatMapIterable((Function) RoomListIdentityMapper.INSTANCE)
                .map((Function) item -> {
                    // Each room from the response arrives here on its own through
                    // RoomListIdentityMapper, and toList gathers them again afterwards.
                    RoomDto roomDto = (RoomDto) item;
                    // Seeds each room once with a system description message dated at epoch zero;
                    // a room that already has a system message keeps it.
                    if (RoomMessageCache.INSTANCE.getSystemMessage(roomDto.getRoomId()) == null) {
                        // Kotlin default-arguments constructor: mask 1012 leaves all but text, type and date at their defaults
                        RoomMessageCache.INSTANCE.insertMessage(roomDto.getRoomId(), new Message(getString(R.string.room_message_description), Message.MessageType.SYSTEM, null, new Date(0L), false, false, false, null, 0L, null, 1012, null));
                    }
                    RoomMessage roomMessage = RoomMessageCache.INSTANCE.getLastMessage(roomDto.getRoomId());
                    Message.MessageType type;
                    // A non-system last message supplies the row's type, read flag, time and
                    // preview text.
                    if (roomMessage != null && (type = roomMessage.getType()) != Message.MessageType.SYSTEM) {

                        roomDto.setType(type);
                        roomDto.setLastMessageRead(roomMessage.isRead());
                        roomDto.setLastMessageReceivedAt(roomMessage.getSendAt());
                        roomDto.setLastMessage(roomMessage.getDisplayText());
                        return roomDto;
                    }
                    // A room with no message, or with only a system one such as the seeded
                    // description, is shown as newly created, already read, at its creation time.
                    roomDto.setType(Message.MessageType.SYSTEM);
                    roomDto.setLastMessageRead(true);
                    roomDto.setLastMessage(getString(R.string.new_chat_room_created));
                    roomDto.setLastMessageReceivedAt(roomDto.getCreated());
                    return roomDto;
                })
                .toList()
                .toObservable();
        final class RoomsLoadedCallback extends Lambda implements Function1 {

            RoomsLoadedCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                List<RoomDto> roomDtos = (List<RoomDto>) o;
                // Sorted by RoomDto's natural order before the adapter works out each section's
                // first row.
                adapter.updateRooms(CollectionsKt.sorted(roomDtos));
                List<Long> roomIds = new ArrayList<>();
                for (RoomDto roomDto : roomDtos) {
                    roomIds.add(roomDto.getRoomId());
                }
                // Rooms missing from this response lose their cached messages, and the number
                // removed feeds the snackbar.
                int deletedRoomCount = RoomMessageCache.INSTANCE.removeMessagesOfOtherRooms(roomIds);
                showRoomDeletedMessage(deletedRoomCount);
                ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutRoom)).setRefreshing(false);
                boolean unread = false;
                for (RoomDto roomDto : roomDtos) {
                    // A room counts as unread only when its last message is unread and its type's
                    // getOtherMessage is true.
                    if (!roomDto.getLastMessageRead() && roomDto.getType().getOtherMessage()) {
                        unread = true;
                        break;
                    }
                }

                // The flag is posted even when false, so subscribers learn that nothing is unread.
                EventBus.getInstance().post(new RoomMessageReadEvent(unread));
                return Unit.INSTANCE;
            }
        }
        final class RefreshFinishedCallback extends Lambda implements Function0 {

            RefreshFinishedCallback() {
                super(0);
            }

            @Override
            public Object invoke() {
                ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutRoom)).setRefreshing(false);
                return Unit.INSTANCE;
            }
        }
        // The first callback fills the adapter; the second only stops the spinner.
        RxExtensionsKt.processWithProgress(observable, RoomListActivity.this, new RoomsLoadedCallback(), new RefreshFinishedCallback());
    }

    private void showRoomDeletedMessage(int deletedRoomCount) {
        if (snackbar == null) {
            // The snackbar is created before the zero check, so even a refresh that deleted
            // nothing builds it.
            snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.setAction(R.string.confirm, v -> snackbar.dismiss());
        }
        // When no rooms were deleted, any snackbar already showing is left as it is.
        if (deletedRoomCount == 0) return;
        snackbar.setText(String.format(Locale.getDefault(), getString(R.string.room_is_deleted), deletedRoomCount));
        // Example: two pruned rooms format room_is_deleted with 2; if the snackbar is already
        // visible, only its text changes.
        if (!snackbar.isShown()) snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.room);
        setContentView(R.layout.activity_roomlist);
        {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(0.0F);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } {
            RecyclerView listViewRoom = (RecyclerView) findViewById(R.id.listViewRoom);
            listViewRoom.setLayoutManager(new LinearLayoutManager(RoomListActivity.this));
            listViewRoom.setItemAnimator(new DefaultItemAnimator());
            listViewRoom.setAdapter(adapter);
        }
        SwipeRefreshLayout swipeRefreshLayoutRoom = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutRoom);
        swipeRefreshLayoutRoom.setOnRefreshListener(this);
        swipeRefreshLayoutRoom.setColorSchemeResources(R.color.colorAccent);

        // The first load runs after the adapter and swipe layout exist, because its callback uses
        // both; onResume follows onCreate and loads again.
        onRefresh();

        // bindToLifecycle called here disposes these subscriptions in onDestroy.
        EventBus.getInstance().observe(LogoutEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe((Consumer) o -> onRefresh());
        // A room accepted by its other user (a ROOM_ALLOW push) reloads the list the same way.
        EventBus.getInstance().observe(RoomAllowEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe((Consumer) o -> onRefresh());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();

        // Subscribed on every resume; bindToLifecycle from onResume disposes it in onPause, so
        // subscriptions don't pile up. throttleFirst keeps only the first push in each second, so
        // three messages within half a second cause one reload.
        EventBus.getInstance().observe(AbstractFcmDto.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .filter((Predicate) FcmMessageFilter.INSTANCE)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe((Consumer) dto -> onRefresh());
    }

    public final class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

        /**
         * The listeners reach the activity's selection and action mode through this field.
         */
        final RoomListActivity roomListActivity = RoomListActivity.this;
        private final List<RoomDto> rooms = new ArrayList<>();
        /**
         * Each of the three positions is the row index of its section's first room, or -1 when the
         * section is empty; -1 matches no row.
         */
        private int availablePosition;
        private int waitingPosition;
        private int requestingPosition;

        public RoomAdapter(int availablePosition, int waitingPosition, int requestingPosition) {
            this.availablePosition = availablePosition;
            this.waitingPosition = waitingPosition;
            this.requestingPosition = requestingPosition;
        }

        /**
         * Starts with no section headers until updateRooms computes the positions.
         */
        public RoomAdapter() {
            this(-1, -1, -1);
        }

        @Override
        public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoomViewHolder(parent);
        }

        private int getSectorTextRes(int position) {
            // When one row starts more than one section, waiting takes precedence over requesting,
            // and requesting over available.
            if (position == waitingPosition) {
                return R.string.requested_to_stranger;
            } else if (position == requestingPosition) {
                return R.string.requested_from_stranger;
            } else if (position == availablePosition) {
                return R.string.available_room;
            } else {
                // Returned only for rows without a header, where onBindViewHolder does not use it.
                return -1;
            }
        }

        @Override
        public void onBindViewHolder(RoomViewHolder holder, int position) {
            final RoomDto room = rooms.get(position);
            final View itemView = holder.itemView;

            final int sectorTextRes = getSectorTextRes(position);

            // Example: for rooms sorted as available, available, waiting, rows 0 and 2 show
            // headers and row 1 hides its header.
            if (position != availablePosition && position != waitingPosition && position != requestingPosition) {
                ((RelativeLayout) itemView.findViewById(R.id.layoutSector)).setVisibility(View.GONE);
            } else {
                ((RelativeLayout) itemView.findViewById(R.id.layoutSector)).setVisibility(View.VISIBLE);
                ((TextView) itemView.findViewById(R.id.textViewSector)).setText(getString(sectorTextRes));
            }

            ((TextView) itemView.findViewById(R.id.textViewNickname)).setText(room.getNickname());
            ((TextView) itemView.findViewById(R.id.textViewContent)).setText(room.getLastMessage());
            ((TextView) itemView.findViewById(R.id.textViewReceivedAt)).setText(DateFormatter.formatRelativeTime(room.getLastMessageReceivedAt()));
            ((ImageView) itemView.findViewById(R.id.imageViewUnreadMark)).setVisibility(!room.getLastMessageRead() && room.getType().getOtherMessage() ? View.VISIBLE : View.GONE);

            // Cancels any load still aimed at this recycled view, so another room's avatar can't
            // land in it. The border and background are then set red for female and blue
            // otherwise.
            Glide.with(RoomListActivity.this)
                    .clear((CircleImageView) itemView.findViewById(R.id.imageViewGender));
            ((CircleImageView) itemView.findViewById(R.id.imageViewGender)).setBorderColor(ContextExtensionsKt.getColor(RoomListActivity.this, Gender.FEMALE == room.getGender() ? R.color.red50 : R.color.blue50));
            ((CircleImageView) itemView.findViewById(R.id.imageViewGender)).setCircleBackgroundColor(ContextExtensionsKt.getColor(RoomListActivity.this, Gender.FEMALE == room.getGender() ? R.color.red20 : R.color.blue20));
            Glide.with((CircleImageView) itemView.findViewById(R.id.imageViewGender))
                    .load(room.getAvatarLink())
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into((CircleImageView) itemView.findViewById(R.id.imageViewGender));

            ((RelativeLayout) itemView.findViewById(R.id.rowRoomRootLayout)).setBackgroundColor(ContextExtensionsKt.getColor(RoomListActivity.this,
                    selectedRooms.contains(room) ? R.color.black10 : R.color.white));
            // Opening a room marks its cached last message and its row read, so the unread check
            // below counts only the other rooms.
            holder.itemView.setOnClickListener(v -> {
                // In action mode a tap toggles this row's selection instead of opening the room.
                if (actionMode != null) {
                    toggleSelection(room, actionMode);
                    return;
                }

                Intent intent = new Intent(RoomListActivity.this, RoomActivity.class);
                intent.putExtra("key.room.dto", room);
                startActivity(intent);

                RoomMessage roomMessage = RoomMessageCache.INSTANCE.getLastMessage(room.getRoomId());
                if (roomMessage != null && roomMessage.getType().getOtherMessage()) {
                    roomMessage.setRead(true);
                    RoomMessageCache.INSTANCE.updateMessage(roomMessage);
                    room.setLastMessageRead(true);
                }

                boolean unread = false;
                for (RoomDto roomDto : getRooms()) {
                    if (!roomDto.getLastMessageRead() && roomDto.getType().getOtherMessage()) {
                        unread = true;
                        break;
                    }
                }

                EventBus.getInstance().post(new RoomMessageReadEvent(unread));
                // Redraws so the opened room's unread mark disappears.
                notifyDataSetChanged();
            });

            // A new listener on each bind ties the long press to the room this row now shows.
            holder.itemView.setOnLongClickListener(new RoomLongClickListener(this, room));
        }

        void toggleSelection(RoomDto dto, ActionMode actionMode) {
            // Tapping a selected room deselects it; for example, with A and B selected, tapping A
            // leaves the title "1 Selected".
            if (selectedRooms.contains(dto)) {
                selectedRooms.remove(dto);
            } else {
                selectedRooms.add(dto);
            }
            if (selectedRooms.isEmpty()) {
                // Emptying the selection ends the mode, and onDestroyActionMode then resets the
                // activity's state.
                actionMode.finish();
            }
            actionMode.setTitle(selectedRooms.size() + " Selected");
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        /**
         * Replaces the contents in place; getRooms returns this same list, so callers see later
         * updates.
         */
        public void updateRooms(List<RoomDto> newDataList) {
            rooms.clear();
            rooms.addAll(newDataList);

            // first position of each section, -1 when the section is empty
            {
                int position;
                for (position = 0; position < rooms.size(); position++) {
                    if (rooms.get(position).isAvailable()) {
                        break;
                    }
                }
                // When the loop finds no match, position equals the size and becomes -1.
                availablePosition = position == rooms.size() ? -1 : position;
            } {
                int position;
                for (position = 0; position < rooms.size(); position++) {
                    if (rooms.get(position).isWaitingMyAcceptance()) {
                        break;
                    }
                }
                waitingPosition = position == rooms.size() ? -1 : position;
            } {
                int position;
                for (position = 0; position < rooms.size(); position++) {
                    if (rooms.get(position).isAcceptanceRequesting()) {
                        break;
                    }
                }
                requestingPosition = position == rooms.size() ? -1 : position;
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy; ActionModeCallback compares its size with the
         * selection for select all.
         */
        public List<RoomDto> getRooms() {
            return rooms;
        }

        public final class RoomViewHolder extends RecyclerView.ViewHolder {

            public RoomViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                super(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_room, parent, false));
            }
        }
    }
}
