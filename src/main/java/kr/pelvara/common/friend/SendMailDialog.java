/*
 * Bottom sheet that lets the user write a mail to another user at a cost of 10 points. The caller
 * sets the recipient id and the user's own info before the view is created; onViewCreated shows
 * the current balance and wires the cancel and send buttons. Send checks for empty text and enough
 * points, asks for confirmation, then sendMail posts the message, shows a toast, broadcasts the
 * reduced balance on the event bus and dismisses. Views are looked up through an id cache that
 * onDestroyView empties.
 */
package kr.pelvara.common.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.NumberFormat;
import java.util.HashMap;

import kotlin.Unit;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.ContextExtensionsKt;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.extensions.StringUtils;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.widget.LayoutBottomSheetFragment;

public final class SendMailDialog extends LayoutBottomSheetFragment {
    /**
     * Must be set through setMyInfo before the view is created, since onViewCreated reads its
     * point balance right away.
     */
    public RanchatUserDto myInfo;
    /**
     * Placed in the MessageForm as the recipient; if setRecipientId was never called, null is
     * sent.
     */
    private Long recipientId;
    private HashMap<Integer, View> viewCache;

    public SendMailDialog() {
        // Layout handed to the base class as the sheet's content.
        setLayoutResId(Integer.valueOf(R.layout.dialog_send_post));
    }

    private void sendMail(String content) {
        ProcessExtensionsKt.processNoAlert(
                ChattingApiProvider.getChattingApi().sendMessage(new MessageForm(recipientId, content)),
                getContext(), () -> {
                    // Runs only after the send call succeeds; the new balance comes from the
                    // cached myInfo, e.g. 25 points becomes 15, and myInfo itself is left
                    // unchanged.
                    ContextExtensionsKt.showToast(getContext(), R.string.completed_send_mail, Toast.LENGTH_SHORT);
                    // sending a mail costs 10 points
                    EventBus.getInstance().post(new PointChangeEvent(getMyInfo().getPoint() - 10));
                    dismiss();
                    return Unit.INSTANCE;
                }, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textViewCurrentPoint = (TextView) findCachedView(R.id.textViewCurrentPoint);
        textViewCurrentPoint.setText(NumberFormat.getInstance().format(myInfo.getPoint()));
        ((TextView) findCachedView(R.id.textViewSendMailTo)).setText(R.string.send_mail);

        ((Button) findCachedView(R.id.buttonCancel)).setOnClickListener(v -> dismiss());

        ((Button) findCachedView(R.id.buttonSend)).setOnClickListener(v -> {
            String content = ((EditText) findCachedView(R.id.editTextPostContent)).getText().toString();
            // Empty text returns silently with no message.
            if (StringUtils.anyEmpty(new String[]{content})) {
                return;
            }

            // A balance below 10 blocks sending; exactly 10 is enough and leaves 0.
            if (getMyInfo().getPoint() < 10) {
                ContextExtensionsKt.showToast(getContext(), R.string.required_point, Toast.LENGTH_SHORT);
                return;
            }

            // Points are only spent once the user confirms here; cancel closes this alert and
            // keeps the sheet open.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.send_mail)
                    .setMessage(R.string.consume_10p)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> sendMail(content))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });
    }

    public final void setRecipientId(Long userId) {
        this.recipientId = userId;
    }

    public final void setMyInfo(RanchatUserDto myUserInfo) {
        this.myInfo = myUserInfo;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public final RanchatUserDto getMyInfo() {
        return myInfo;
    }

    // Looks up views of the fragment's root by id once and keeps them for later calls
    @Override
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                // With no root view, before creation or after destruction, nothing is cached, so a
                // later call can still find the view.
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy; clearing them keeps a recreated view
        // from being served the old ones.
        clearViewCache();
    }
}
