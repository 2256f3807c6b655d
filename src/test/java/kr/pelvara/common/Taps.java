package kr.pelvara.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.ChattingApiProvider;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.server.ChatServer;

/** The app's user signed in, what its screens show found and tapped by text, and the phone's attach panel, camera and started screens. */
public final class Taps {
    private Taps() {
    }

    /**
     * Blocks until the sign-in's first answer, then reads the server's record of this device's
     * unique key.
     */
    public static ChatServer.User signedIn() {
        ChattingApiProvider.getChattingApi().signIn().blockingFirst();
        return TestServer.get().user(AppSettings.getUniqueKey());
    }

    /**
     * Depth-first search: returns the first TextView whose characters equal the text, or null.
     */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The loop condition also ends the search at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list's row showing the text, once it shows. */
    public static View row(RecyclerView list, String text) {
        // One-element array because the lambda cannot assign a local. If several rows match, the
        // last one is kept.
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
        // Waits for both a dialog and the text in it, since the dialog may show before its
        // content.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void press(int button) {
        // The button is a DialogInterface constant such as BUTTON_POSITIVE.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the attach panel of the screen and taps the item. */
    public static void attach(Activity screen, int item) {
        // One phone, one external storage: the app keeps the media folder of its first use.
        ShadowEnvironment.setExternalStorageDirectory(MediaFileUtils.getTempImageFile().getParentFile().getParentFile().toPath());
        // The keyboard takes a part of the window once: the panel learns its height.
        View content = screen.findViewById(android.R.id.content);
        // The idle between the two paddings lets one layout pass see the smaller window before it
        // is restored.
        content.setPadding(0, 0, 0, content.getHeight() / 3);
        shadowOf(Looper.getMainLooper()).idle();
        content.setPadding(0, 0, 0, 0);
        screen.findViewById(R.id.imageViewFileAttach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: it saves a photo where asked and answers OK. */
    public static void capture(Activity screen) throws IOException {
        // The camera intent is taken first, so the result answers that request.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // The photo is written before the result, so the app finds it when it reads the file.
        picture(MediaFileUtils.getTempImageFile());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    public static File picture(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 blank JPEG at quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Starts the activity the screen started, as Android would. */
    public static Activity started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup runs create, start and resume, as a real launch does.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a finished activity's result back, as Android does. */
    public static void handBack(Activity to, Activity finished) {
        // The finished activity's own intent is the request the result answers.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
