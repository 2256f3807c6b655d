// The app's start under Robolectric, which plays the device here: starts the stand-in chat server
// on localhost, points the app at it, launches StartActivity as Android would, follows each
// activity the app starts, hands the server's queued pushes to the push service as Firebase would,
// and prints each screen (title and visible texts) with a schematic PNG under target/screens/.
// It plays the phone's parts the app uses too: the soft keyboard, the camera app, and a gallery
// holding a picture, a GIF and a short video.
// Commands read from standard input, one a line, play the touch screen:
//   tap <id or text>    hold <id or text>    type <id> <text>    ime <id>    back    menu    wait [ms]    push
// Run with the README's start command; it stops at the end of input.
package kr.pelvara.common.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kr.pelvara.common.StartActivity;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ChatServer server;
    private RanchatFcmListenerService pushService;
    private int screenNumber;

    @Test
    public void run() throws Exception {
        server = new ChatServer();
        System.setProperty("ranchat.server.url", server.url());
        // Another person can use the server over HTTP meanwhile, e.g. with curl.
        System.out.println("server: " + server.url());
        prepareDevice();
        pushService = Robolectric.setupService(RanchatFcmListenerService.class);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.add(Robolectric.buildActivity(StartActivity.class, launcher).setup());
        settle(1500);
        Screens.print(top(), "start", ++screenNumber);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(800);
            Screens.print(top(), line, ++screenNumber);
        }
        server.stop();
    }

    /** What a phone has: a device id, granted permissions, playable media, the Play Store. */
    private void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "run-device");
        // The app's own cached answer that the device is not rooted, so no su shell is started on
        // the host for each request.
        PrefUtils.putBoolean("rooting.device", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every file plays as 3000 ms long, whatever the gallery lists for it (4000 ms for the
        // clip).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The Play Store's billing service, answering unpaid.
        PlayStore.install(RuntimeEnvironment.getApplication());
        Gallery.install();
        File video = save(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), VIDEO);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame());
        Gallery.add(video, "Camera", 4000L, 640, 480);
        Gallery.add(save(new File(Environment.getExternalStorageDirectory(), "Download/dot.gif"), GIF), "Download", null, 1, 1);
        Gallery.add(save(new File(Environment.getExternalStorageDirectory(), "Pictures/picture.jpg"), photo()), "Pictures", null, 640, 480);
    }

    /** A short video's bytes: the media shadows play any file registered with them. */
    private static final byte[] VIDEO = "placeholder video".getBytes(StandardCharsets.UTF_8);
    /** A one-pixel GIF. */
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=");

    private static Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 130, 180));
        return bitmap;
    }

    private static byte[] photo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame().compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File save(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** The camera app: saves a photo, or a short video, where the app asked and answers OK. */
    private void camera(Activity from, Intent capture) {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        boolean video = MediaStore.ACTION_VIDEO_CAPTURE.equals(capture.getAction());
        System.out.println("camera: " + (video ? "video" : "photo"));
        // A video capture gets the placeholder bytes, not a recording, and the capture is never
        // cancelled.
        try (OutputStream out = from.getContentResolver().openOutputStream(output)) {
            out.write(video ? VIDEO : photo());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (video) {
            // The app's file provider shares external storage under "media".
            File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/media/".length()));
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, frame());
        }
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The soft keyboard: while the app shows it, a window that resizes for it loses its lower part. */
    private void keyboard() {
        Activity activity = top();
        if (activity == null) return;
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        int adjust = activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        View content = activity.findViewById(android.R.id.content);
        // The keyboard takes two fifths of the window, e.g. 768 of 1920 pixels; a window set to
        // pan stays in place here, where Android would shift it.
        int height = shadowOf(ime).isSoftInputVisible() && adjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                ? content.getRootView().getHeight() * 2 / 5 : 0;
        if (content.getPaddingBottom() != height) content.setPadding(0, 0, 0, height);
    }

    private void command(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                tap(line.substring(4).trim());
                break;
            case "hold":
                // A long press, on the view or the nearest parent that takes one.
                View held = Screens.find(line.substring(5).trim());
                if (held == null) throw new IllegalArgumentException("nothing to hold: " + line.substring(5).trim());
                while (!held.isLongClickable() && held.getParent() instanceof View) held = (View) held.getParent();
                held.performLongClick();
                break;
            case "type":
                ((EditText) Screens.find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "ime":
                // The keyboard's action key (search, done, ...) on the text field.
                EditText field = (EditText) Screens.find(words[1]);
                field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                break;
            case "back":
                Dialog dialog = Screens.topDialog();
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "menu":
                top().openOptionsMenu();
                break;
            case "wait":
                settle(words.length > 1 ? Long.parseLong(words[1]) : 2000);
                break;
            case "push":
                deliverPushes();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void tap(String target) {
        View view = Screens.find(target);
        if (view == null) throw new IllegalArgumentException("nothing to tap: " + target);
        // A touch on a disabled view does nothing.
        if (!view.isEnabled()) throw new IllegalArgumentException("disabled: " + target);
        // A row of a list is tapped through its list, as a touch would.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable() || child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** Lets background requests finish, delivers pushes and follows started or finished activities. */
    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The device's clock moves on with real time, so animations and delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            keyboard();
            drawFrame();
            deliverPushes();
            followActivities();
            sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the windows as the screen would each frame; drawing runs scroll animations such as the drawer's. */
    private void drawFrame() {
        Screens.current = top();
        for (View root : Screens.roots()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private void deliverPushes() {
        for (Map<String, String> data : server.takePushes(FirebaseInstanceId.getInstance().getToken())) {
            System.out.println("push: " + data);
            pushService.onMessageReceived(new RemoteMessage(data));
        }
    }

    @SuppressWarnings("unchecked")
    private void followActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(stack.get(i).get()).getNextStartedActivity();
            if (next != null && (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) || MediaStore.ACTION_VIDEO_CAPTURE.equals(next.getAction()))) {
                camera(stack.get(i).get(), next);
                continue;
            }
            // Only intents naming an activity class are started; other implicit intents are
            // dropped, where Android would look for an app to handle them.
            if (next == null || next.getComponent() == null) continue;
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                System.out.println("start: " + type.getSimpleName());
                // Intent flags and launch modes are ignored here, so each start puts a new
                // activity on top.
                stack.add(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only finishing activities at the top are removed; one finishing lower down stays until
        // those above it go.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            System.out.println("finish: " + finished.get().getClass().getSimpleName());
            deliverResult(finished.get());
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
        }
    }

    /** Hands a finished activity's result to the one that started it for a result, as Android does. */
    private void deliverResult(Activity finished) {
        if (stack.isEmpty()) return;
        try {
            shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException e) {
            // It was started without asking for a result; anything else the app threw is shown.
            if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) System.out.println("! " + e);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
