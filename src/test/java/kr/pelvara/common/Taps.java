package kr.pelvara.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.server.ChatServer;

/** The app's user signed in, and what its screens show found and tapped by text. */
public final class Taps {
    private Taps() {
    }

    public static ChatServer.User signedIn() {
        ChattingApiProvider.getChattingApi().signIn().blockingFirst();
        return TestServer.get().user(AppSettings.getUniqueKey());
    }

    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list's row showing the text, once it shows. */
    public static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        TestServer.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (withText(list.getChildAt(i), text) != null) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the text in the dialog or sheet shown last. */
    public static void tapInDialog(String text) {
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void press(int button) {
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
