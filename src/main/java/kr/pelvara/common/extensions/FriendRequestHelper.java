/*
 * Runs the add-friend flow for a stranger against the chatting server. requestAddFriend fetches
 * the room count and decides whether adding is allowed outright. It then either creates the room
 * or asks the user to confirm first. Room creation ends with a toast and a PointChangeEvent on the
 * EventBus. Each server call goes through RetrofitManager.showObservable, which hands its result
 * to a callback.
 */
package kr.pelvara.common.extensions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import kotlin.Unit;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

public class FriendRequestHelper {
    private static Boolean isBelowThreshold(Long roomCount) {
        // Three is the limit: counts 0 to 2 give true, and 3 or more give false.
        return Boolean.valueOf(roomCount.longValue() < 3);
    }

    /**
     * The Integer is createRoom's result and is posted in a PointChangeEvent; Unit is returned so
     * the method fits a Kotlin callback.
     */
    private static Unit onAddRoomCompleted(Context context, Integer point) {
        Toast.makeText(context, R.string.add_room_completed, Toast.LENGTH_LONG).show();
        EventBus.getInstance().post(new PointChangeEvent(point.intValue()));
        return Unit.INSTANCE;
    }

    /**
     * Positive-button handler; the dialog and button index are ignored.
     */
    private static void confirmAddFriend(Context context, Long strangerId, DialogInterface dialog, int which) {
        addFriend(context, strangerId);
    }

    public static void requestAddFriend(Context context, Long strangerId) {
        // A missing stranger is reported with a toast, and no server call is made.
        if (strangerId == null) {
            Toast.makeText(context, R.string.no_exist_stranger, Toast.LENGTH_LONG).show();
        } else {
            // Example: a room count of 2 maps to true and the room is created at once; a count of
            // 5 maps to false, so the user's premium flag decides.
            RetrofitManager.INSTANCE.showObservable(context, RetrofitManager.INSTANCE.getChattingServerApi().getRoomCount().map(roomCount -> isBelowThreshold(roomCount)).flatMap(belowThreshold -> resolvePremium(belowThreshold)), allowed -> addFriendOrConfirm(context, strangerId, allowed));
        }
    }

    // Below the room limit adding is free; otherwise premium users may add without confirmation.
    private static ObservableSource<Boolean> resolvePremium(Boolean belowThreshold) {
        return belowThreshold.booleanValue() ? Observable.just(belowThreshold) : RetrofitManager.INSTANCE.getChattingServerApi().getRanchatUser().map(RanchatUserDto::getPremium);
    }

    private static void addFriend(Context context, Long strangerId) {
        RetrofitManager.INSTANCE.showObservable(context, RetrofitManager.INSTANCE.getChattingServerApi().createRoom(strangerId), point -> onAddRoomCompleted(context, point));
    }

    private static Unit addFriendOrConfirm(Context context, Long strangerId, Boolean allowed) {
        // false means at or above the limit and not premium; only then is the dialog shown, and
        // nothing is sent until the positive button is pressed.
        if (allowed.booleanValue()) {
            addFriend(context, strangerId);
        } else {
            // The negative button has no listener, so cancel only closes the dialog.
            new AlertDialog.Builder(context).setTitle(R.string.add_friend).setMessage(R.string.consume_30p).setPositiveButton(R.string.add_friend, (dialog, which) -> confirmAddFriend(context, strangerId, dialog, which)).setNegativeButton(R.string.cancel, null).show();
        }
        return Unit.INSTANCE;
    }
}
