/*
 * Bottom-sheet dialog that confirms a face-talk video call and then opens TwilioVideoActivity with
 * an access token, a room name and the chosen video and audio switch states. The caller configures
 * it through the setters before its view is created. A receiver joins the room named by
 * setRoomName. A sender must have at least requiredPoint points, creates a FACETALK room, pairs it
 * with a token through RoomTokenFlatMapper, and passes the room name to the chatting presenter.
 * Views are fetched through findCachedView, whose cache is emptied in onDestroyView.
 */
package kr.pelvara.common.twilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import java.util.HashMap;

import kr.pelvara.common.R;
import kr.pelvara.common.ChattingPresenter;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.extensions.Pair2;
import kr.pelvara.common.extensions.RxExtensionsKt;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

public final class TwilioFacetalkDialog extends LayoutBottomSheetFragment {

    /**
     * Used only on the sender path, to pass the new room's name on; it must be set before a sender
     * confirms.
     */
    private ChattingPresenter chattingPresenter;
    /**
     * Read for the point balance on the sender path; a sender dialog with no user set fails in
     * onViewCreated.
     */
    private RanchatUserDto userDto;
    /**
     * Room the receiver asks a token for and joins; unused when sending.
     */
    private String roomName;
    /**
     * Points a sender needs; it defaults to 0, which lets any non-negative balance through.
     */
    private int requiredPoint;
    /**
     * False by default, so a dialog never given setReceiver(true) behaves as the sender.
     */
    private boolean receiver;
    // views already looked up, keyed by view id
    private HashMap viewCache;


    public TwilioFacetalkDialog() {
        // The base fragment inflates this layout; it must contain every id that findCachedView is
        // asked for here.
        setLayoutResId(Integer.valueOf(R.layout.dialog_twilio_facetalk_description));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            // Resetting the warning and the button first means each view creation starts from the
            // enabled state before the point check.
            TextView textViewPointInsufficient = (TextView)findCachedView(R.id.textViewPointInsufficient);
            textViewPointInsufficient.setVisibility(View.GONE);
            Button buttonConfirm = (Button)findCachedView(R.id.buttonConfirm);
            buttonConfirm.setEnabled(true);
            // A receiver pays nothing here, so the balance row is hidden and the receiver text is
            // shown.
            if (receiver){
                LinearLayout layoutCurrentPoint = (LinearLayout) findCachedView(R.id.layoutCurrentPoint);
                layoutCurrentPoint.setVisibility(View.GONE);
                TextView textViewFaceTalkDialogDescription = (TextView) findCachedView(R.id.textViewFaceTalkDialogDescription);
                textViewFaceTalkDialogDescription.setText(getString(R.string.facetalk_description_receiver));
            }else{
                TextView textViewCurrentPoint = (TextView)findCachedView(R.id.textViewCurrentPoint);
                textViewCurrentPoint.setText(String.valueOf(this.userDto.getPoint()));
                TextView textViewFaceTalkDialogDescription;
                {
                    textViewFaceTalkDialogDescription = (TextView) findCachedView(R.id.textViewFaceTalkDialogDescription);

                    String format = getString(R.string.facetalk_description);
                   // The format string gets requiredPoint as its one argument, e.g. a
                   // requiredPoint of 30 fills its placeholder with 30.
                   String description = String.format(format, requiredPoint);
                    textViewFaceTalkDialogDescription.setText(description);
                }

                // Strict comparison: with 20 points and requiredPoint 30 the warning shows and
                // confirm is disabled; with exactly 30 the call is allowed.
                if (this.userDto.getPoint() < requiredPoint) {
                    textViewPointInsufficient.setVisibility(View.VISIBLE);
                    buttonConfirm.setEnabled(false);
                }
            }

            ((Button)findCachedView(R.id.buttonConfirm)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // the receiver joins the given room; otherwise a new room is created if enough points are available
                    if (receiver) {
                        // Only a token is needed here, because the room already exists under
                        // roomName.
                        ChatApi chatApi = RetrofitManager.INSTANCE.getChattingServerApi();
                        Context context = getContext();

                        // Progress and error dialogs are on, with no retry and no error callback.
                        RetrofitManager.INSTANCE.showObservable(context, chatApi.getTwilioAccessToken(roomName), (Function1)(new Function1() {
                            @Override
                            public Object invoke(Object tokenDto) {
                                this.handleToken((TwilioAccessTokenDto)tokenDto);
                                return Unit.INSTANCE;
                            }

                            public final void handleToken(TwilioAccessTokenDto accessTokenDto) {
                                String token = accessTokenDto.getToken();
                                TwilioFacetalkDialog.this.dismiss();
                                Context currentContext = getContext();
                                // The activity reads these extras by the keys from its companion,
                                // and the two switches decide whether it starts with camera and
                                // microphone on.
                                Intent tokenIntent = (new Intent(getContext(), TwilioVideoActivity.class)).putExtra(TwilioVideoActivity.Companion.getAccessTokenKey(), token).putExtra(TwilioVideoActivity.Companion.getRoomNameKey(), roomName);
                                String extraKey = TwilioVideoActivity.Companion.getVideoEnabledKey();
                                Switch switchVideo = (Switch) findCachedView(R.id.switchVideo);
                                Intent videoIntent = tokenIntent.putExtra(extraKey, switchVideo.isChecked());
                                extraKey = TwilioVideoActivity.Companion.getAudioEnabledKey();
                                Switch switchAudio = (Switch) findCachedView(R.id.switchAudio);
                                Intent intent = videoIntent.putExtra(extraKey, switchAudio.isChecked());

                                currentContext.startActivity(intent);
                            }
                        }));
                    } else {
                        RanchatUserDto currentUser = userDto;

                        // Repeats the onViewCreated check at click time and shows a toast instead
                        // of calling the server.
                        if (currentUser.getPoint() < requiredPoint) {
                            Toast.makeText(getContext(), R.string.point_insufficient, Toast.LENGTH_SHORT).show();
                        } else {
                            final ChatApi chatApi = RetrofitManager.INSTANCE.getChattingServerApi();
                            // Room creation and the token fetch run as one chain: flatMap turns
                            // each created room into a token request whose result is paired as
                            // (room, token).
                            Observable observable = chatApi.createTwilioRoom(TwilioRoomType.FACETALK).flatMap((Function) new RoomTokenFlatMapper(chatApi));
                            final Context context = getContext();

                            RxExtensionsKt.processWithProgress(observable, context, (Function1) (new Function1() {
                                @Override
                                public Object invoke(Object roomTokenPair) {
                                    this.handleRoomToken((Pair2) roomTokenPair);
                                    return Unit.INSTANCE;
                                }

                                public final void handleRoomToken(Pair2 roomTokenPair) {
                                    // Left is the room and right is the token, matching the order
                                    // RoomTokenPairMapper builds.
                                    final TwilioRoomDto roomDto = (TwilioRoomDto) roomTokenPair.getLeft();
                                    final TwilioAccessTokenDto tokenDto = (TwilioAccessTokenDto) roomTokenPair.getRight();
                                    // The presenter gets the new room's name before this user's
                                    // video activity is started.
                                    chattingPresenter.sendFaceTalk(roomDto.getName());
                                    dismiss();
                                    Context currentContext = getContext();

                                    Intent tokenIntent = (new Intent(getContext(), TwilioVideoActivity.class)).putExtra(TwilioVideoActivity.Companion.getAccessTokenKey(), tokenDto.getToken()).putExtra(TwilioVideoActivity.Companion.getRoomNameKey(), roomDto.getName());
                                    String extraKey = TwilioVideoActivity.Companion.getVideoEnabledKey();
                                    Switch switchVideo = (Switch) findCachedView(R.id.switchVideo);
                                    Intent videoIntent = tokenIntent.putExtra(extraKey, switchVideo.isChecked());
                                    extraKey = TwilioVideoActivity.Companion.getAudioEnabledKey();
                                    Switch switchAudio = (Switch) findCachedView(R.id.switchAudio);
                                    Intent intent = videoIntent.putExtra(extraKey, switchAudio.isChecked());
                                    currentContext.startActivity(intent);
                                }
                            }), null);
                        }
                    }

                }
            }));
            ((Button)findCachedView(R.id.buttonCancel)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                // Cancel only closes the dialog; no request is made.
                @Override
                public final void onClick(View it) {
                    dismiss();
                }
            }));
        }

    }

    /**
     * These setters are plain assignments read later in onViewCreated and the click handlers, so
     * they must be called before the dialog's view is created.
     */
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

    @Override
    public void clearViewCache() {
        // The map is null until the first lookup, in which case there is nothing to clear.
        HashMap viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // looks the view up in the fragment's root view once and remembers it
    @Override
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        // Keys are boxed view ids. A view that findViewById did not find is stored as null, so it
        // is looked up again on the next call.
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            View rootView = getView();
            // Before the view exists or after it is gone, this returns null without caching
            // anything.
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy, so a recreated view must be looked
        // up afresh.
        clearViewCache();

    }

}
