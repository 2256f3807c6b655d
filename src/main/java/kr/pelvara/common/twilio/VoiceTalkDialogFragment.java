/*
 * The host fills in the role, room name, presenter, required points and user through the setters
 * before the sheet's view is created. onViewCreated reads them to pick the description and, for
 * the caller, to show the balance and disable confirm on a shortfall. Confirm then either fetches
 * a token for the given room, refuses with a toast, or creates a room, invites the other user and
 * opens the call; both success paths end in openCall.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import kotlin.Unit;

import kr.pelvara.common.ChattingPresenter;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.extensions.Pair2;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

/**
 * Bottom sheet shown before a voice talk, the voice twin of TwilioFacetalkDialog. The caller
 * creates a VOICETALK room, invites the other user through the presenter and opens the call; the
 * receiver gets a token for the given room and joins it.
 */
public final class VoiceTalkDialogFragment extends LayoutBottomSheetFragment {
    private ChattingPresenter chattingPresenter;
    private RanchatUserDto userDto;
    private String roomName;
    /**
     * Zero unless set, so any balance of 0 or more passes.
     */
    private int requiredPoint;
    /**
     * False unless set, so a sheet without setReceiver acts as the caller and needs userDto,
     * requiredPoint and chattingPresenter.
     */
    private boolean receiver;

    public VoiceTalkDialogFragment() {
        setLayoutResId(R.layout.dialog_twilio_voicetalk_description);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView description = view.findViewById(R.id.textViewVoiceTalkDialogDescription);
        View insufficient = view.findViewById(R.id.textViewPointInsufficient);
        insufficient.setVisibility(View.GONE);
        if (receiver) {
            view.findViewById(R.id.layoutCurrentPoint).setVisibility(View.GONE);
            description.setText(R.string.voicetalk_description_receiver);
        } else {
            ((TextView) view.findViewById(R.id.textViewCurrentPoint)).setText(String.valueOf(userDto.getPoint()));
            description.setText(getString(R.string.voicetalk_description, requiredPoint));
            // For example, a balance of 50 against 100 required shows the warning and disables
            // confirm; 100 against 100 passes.
            if (userDto.getPoint() < requiredPoint) {
                insufficient.setVisibility(View.VISIBLE);
                view.findViewById(R.id.buttonConfirm).setEnabled(false);
            }
        }
        view.findViewById(R.id.buttonConfirm).setOnClickListener(v -> confirm());
        view.findViewById(R.id.buttonCancel).setOnClickListener(v -> dismiss());
    }

    private void confirm() {
        ChatApi chatApi = RetrofitManager.INSTANCE.getChattingServerApi();
        // The context is taken once here and used by the callbacks, so they do not call getContext
        // again after openCall has dismissed the sheet.
        Context context = getContext();
        if (receiver) {
            // The receiver creates nothing and sends no invitation; it only needs a token for
            // roomName.
            RxExtensionsKt.processWithProgress(chatApi.getTwilioAccessToken(roomName), context, tokenDto -> {
                openCall(context, tokenDto.getToken(), roomName);
                return Unit.INSTANCE;
            }, null);
        } else if (userDto.getPoint() < requiredPoint) {
            Toast.makeText(context, R.string.point_insufficient, Toast.LENGTH_SHORT).show();
        } else {
            // The room is created first, then RoomTokenFlatMapper pairs it with its access token.
            Observable<Pair2<TwilioRoomDto, TwilioAccessTokenDto>> roomWithToken =
                    chatApi.createTwilioRoom(TwilioRoomType.VOICETALK).flatMap((Function) new RoomTokenFlatMapper(chatApi));
            RxExtensionsKt.processWithProgress(roomWithToken, context, roomTokenPair -> {
                String name = roomTokenPair.getLeft().getName();
                // The invitation carries the new room's name before the caller joins it.
                chattingPresenter.sendVoiceTalk(name);
                openCall(context, roomTokenPair.getRight().getToken(), name);
                return Unit.INSTANCE;
            }, null);
        }
    }

    private void openCall(Context context, String token, String name) {
        // The sheet closes before the call screen starts; the token and room name go as extras
        // under these keys.
        dismiss();
        context.startActivity(new Intent(context, TwilioVoiceActivity.class)
                .putExtra("twilio.access.token", token)
                .putExtra("twilio.room.name", name));
    }

    public final void setReceiver(boolean receiver) {
        this.receiver = receiver;
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final void setChattingPresenter(ChattingPresenter chattingPresenter) {
        this.chattingPresenter = chattingPresenter;
    }

    public final void setRequiredPoint(int point) {
        requiredPoint = point;
    }

    public final void setUserDto(RanchatUserDto userDto) {
        this.userDto = userDto;
    }
}
