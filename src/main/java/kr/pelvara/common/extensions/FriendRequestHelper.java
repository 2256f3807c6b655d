package kr.pelvara.common.extensions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import b.b.i_2;
import b.b.j_2;

import kotlin.Unit;

import kr.pelvara.common.AppResources.StringIds;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

public class FriendRequestHelper {
    private static Boolean isBelowThreshold(Long roomCount) {
        // Fewer than 3 rooms counts as below the limit; roomCount must not be null.
        return Boolean.valueOf(roomCount.longValue() < 3);
    }

    private static Unit onAddRoomCompleted(Context context, Integer point) {
        Toast.makeText(context, StringIds.add_room_completed, 1).show();
        EventBus.getInstance().post(new PointChangeEvent(point.intValue()));
        return Unit.INSTANCE;
    }

    private static void confirmAddFriend(Context context, Long strangerId, DialogInterface dialog, int which) {
        addFriend(context, strangerId);
    }

    public static void requestAddFriend(Context context, Long strangerId) {
        if (strangerId == null) {
            Toast.makeText(context, StringIds.no_exist_stranger, 1).show();
        } else {
            // Room count check, then premium check, decides whether adding proceeds directly or
            // asks first.
            RetrofitManager.INSTANCE.showObservable(context, RetrofitManager.INSTANCE.getChattingServerApi().getRoomCount().e(roomCount -> isBelowThreshold(roomCount)).b(belowThreshold -> resolvePremium(belowThreshold)), allowed -> addFriendOrConfirm(context, strangerId, allowed));
        }
    }

    // Below the room limit adding is free; otherwise premium users may add without confirmation.
    private static j_2<Boolean> resolvePremium(Boolean belowThreshold) {
        // Below the limit this emits true without a network call; otherwise the result is the
        // user's premium flag.
        return belowThreshold.booleanValue() ? i_2.a(belowThreshold) : RetrofitManager.INSTANCE.getChattingServerApi().getRanchatUser().e(RanchatUserDto::getPremium);
    }

    private static void addFriend(Context context, Long strangerId) {
        RetrofitManager.INSTANCE.showObservable(context, RetrofitManager.INSTANCE.getChattingServerApi().createRoom(strangerId), point -> onAddRoomCompleted(context, point));
    }

    private static Unit addFriendOrConfirm(Context context, Long strangerId, Boolean allowed) {
        if (allowed.booleanValue()) {
            addFriend(context, strangerId);
        } else {
            // The dialog warns of the cost, and confirming runs the same addFriend path.
            new androidx.appcompat.app.b_2.a_2(context).a(StringIds.add_friend).b(StringIds.consume_30p).a(StringIds.add_friend, (dialog, which) -> confirmAddFriend(context, strangerId, dialog, which)).b(StringIds.cancel, null).c();
        }
        return Unit.INSTANCE;
    }
}
