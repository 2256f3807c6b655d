/*
 * Robolectric tests of the media and call features in ChattingActivity: photos, timed photos,
 * videos, album picks, audio recordings, and face and voice calls. setUp grants camera, microphone
 * and storage, makes media players report a 3000 ms length, installs a fake gallery, builds the
 * activity and matches a fresh partner. It then takes the partner's pushes, so only what a test
 * sends is seen. Sent media are checked in the partner's pushes. Received media are posted by the
 * partner as multipart uploads, then tapped in the list. Helpers from Taps open attach items, fake
 * a capture and hand activity results back.
 */
package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kr.pelvara.common.Taps.attach;
import static kr.pelvara.common.Taps.capture;
import static kr.pelvara.common.Taps.handBack;
import static kr.pelvara.common.Taps.picture;
import static kr.pelvara.common.Taps.started;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;

import kr.pelvara.common.audio.AudioPlayDialog;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.chatting.MessageAdapter;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.fcm.RanchatFcmListenerService;
import kr.pelvara.common.photo.MediaListActivity;
import kr.pelvara.common.photo.PhotoViewActivity;
import kr.pelvara.common.run.Gallery;
import kr.pelvara.common.server.ChatServer;
import kr.pelvara.common.twilio.RoomListenerAdapter;
import kr.pelvara.common.twilio.TwilioVideoActivity;
import kr.pelvara.common.twilio.TwilioVoiceActivity;
import kr.pelvara.common.video.VideoViewActivity;
import kr.pelvara.common.widget.ReportDialog;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class MediaChatTest {
    /**
     * The three permissions granted in setUp and denied by the permission-sheet test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ChatServer server;
    private ChatServer.User me;
    private ActivityController<ChattingActivity> controller;
    private ChattingActivity chat;
    private RanchatFcmListenerService pushService;
    private OtherUser partner;

    @Before
    public void setUp() {
        server = TestServer.get();
        me = Taps.signedIn();
        // 100 points is enough for either call, so the call tests can read the price off what is
        // left.
        me.point = 100;
        pushService = Robolectric.setupService(RanchatFcmListenerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Every media source reports 3000 ms and no preparation delay, so recordings have a length
        // to play back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Gallery.install();
        controller = Robolectric.buildActivity(ChattingActivity.class).setup();
        chat = controller.get();
        partner = new OtherUser("media-" + System.nanoTime());
        // The partner waits as a female accepting anyone; the gender sheet's defaults then match
        // this user with it.
        partner.json("POST", "api/v3/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        view(R.id.buttonReChatting).performClick();
        fragment("GenderSelectDialog").getView().findViewById(R.id.buttonConfirm).performClick();
        await(() -> partner.token.equals(AppSettings.getOtherToken()));
        // Drops the pushes the match sent, so partnerPush finds only a test's own sends.
        server.takePushes(partner.token);
    }

    @After
    public void tearDown() {
        controller.destroy();
        partner.json("POST", "api/v2/disconnect", "{}");
        server.takePushes(FirebaseInstanceId.getInstance().getToken());
        AppSettings.clearSession();
    }

    /** Runs the main looper, handing this device its pushes as Firebase would, until the condition holds. */
    private void await(java.util.function.BooleanSupplier condition) {
        TestServer.await(() -> {
            TestServer.deliverPushes(pushService);
            return condition.getAsBoolean();
        });
    }

    private <T extends View> T view(int id) {
        return chat.findViewById(id);
    }

    private Message last(MessageType type) {
        Message found = null;
        // Keeps the last match in list order, so the newest message of the type; null when none.
        for (Message message : ((MessageAdapter) ((ListView) view(R.id.listViewChat)).getAdapter()).getItems()) if (message.getType() == type) found = message;
        return found;
    }

    private void tapInList(int id) {
        // Searches rows from the bottom so the newest shown match is tapped. It retries until
        // performClick reports that a click listener ran.
        await(() -> {
            ListView list = view(R.id.listViewChat);
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                View found = list.getChildAt(i).findViewById(id);
                if (found != null && found.isShown()) return found.performClick();
            }
            return false;
        });
    }

    private Fragment fragment(String tag) {
        // Also waits for the view, since callers read views from the sheet straight away.
        await(() -> chat.getSupportFragmentManager().findFragmentByTag(tag) != null && chat.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return chat.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void confirm() {
        // Waits for the newest dialog to be a showing alert, presses its positive button, and
        // idles so the handler's work runs.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> partnerPush(String type) {
        // The one-element array lets the lambda keep what it found. Within one poll the last push
        // of the type wins, and polling goes on until one is found.
        Map<String, String>[] found = new Map[1];
        await(() -> {
            for (Map<String, String> push : server.takePushes(partner.token)) if (type.equals(push.get("type"))) found[0] = push;
            return found[0] != null;
        });
        return found[0];
    }

    /** The partner uploads a message; parts named image, video, thumbImage or audio carry their value as the file. */
    private void partnerUploads(String path, String... parts) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fcmOtherToken", FirebaseInstanceId.getInstance().getToken());
        for (int i = 0; i < parts.length; i += 2) {
            if (parts[i].matches("image|video|thumbImage|audio")) {
                // A file part is named after its key with .bin added and carries the value's text
                // as its bytes; e.g. image, jpeg uploads the bytes of "jpeg".
                body.addFormDataPart(parts[i], parts[i] + ".bin", RequestBody.create(MediaType.parse("application/octet-stream"), parts[i + 1]));
            } else {
                body.addFormDataPart(parts[i], parts[i + 1]);
            }
        }
        // Sent as the partner through its key and token headers; the response is closed without
        // being read.
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url() + path).post(body.build())
                .header("USER-UNIQUE-KEY", partner.key).header("USER-TOKEN", partner.token).build()).execute().close();
    }

    @Test
    public void attachPanelOpensAndClosesAndTheAgreementIsKept() {
        // Agreeing in the panel opens it, hides the agreement and stores it in preferences. The
        // file attach button then collapses the panel to height 0.
        attach(chat, R.id.buttonAgree);
        assertTrue(view(R.id.attachView).getLayoutParams().height > 0);
        assertEquals(View.GONE, view(R.id.layoutAgreement).getVisibility());
        assertTrue(PrefUtils.getBoolean("agreement.ugc", false));

        view(R.id.imageViewFileAttach).performClick();
        assertEquals(0, view(R.id.attachView).getLayoutParams().height);
    }

    @Test
    public void anItemAsksForItsMissingPermissionsFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        // With all three denied, the camera item first shows a sheet naming what is missing.
        attach(chat, R.id.layoutTakePhotoCapture);

        View sheet = fragment("permissionRequestDialog").getView();
        assertEquals("Please allow these permissions: Storage, Camera", ((TextView) sheet.findViewById(R.id.textViewPermissionList)).getText().toString());
        sheet.findViewById(R.id.buttonConfirm).performClick();
        // Confirming the sheet asks the system for them, with the camera permission second in the
        // request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void cameraPhotoIsCroppedAndSentWithResendAndTheirImageOpensAndReports() throws IOException {
        // An unknown partner token makes the first send fail.
        server.userById(partner.id).fcmToken = "gone";
        attach(chat, R.id.layoutTakePhotoCapture);
        capture(chat);
        handBack(chat, started(chat));
        // After the capture comes back to the chat, an alert must be confirmed before the photo
        // goes out.
        confirm();
        assertTrue(last(MessageType.ME_IMAGE).getError());
        server.userById(partner.id).fcmToken = partner.token;
        // Restoring the token and tapping the error icon resends; the push carries the image
        // width, 40.
        tapInList(R.id.imageViewImageError);
        assertEquals("40", partnerPush("IMAGE_MESSAGE").get("width"));
        tapInList(R.id.imageViewMessageMe);
        // My image opens the photo viewer on its local path.
        assertEquals(last(MessageType.ME_IMAGE).getMediaEntity().getPath(), shadowOf(chat).getNextStartedActivity().getStringExtra(PhotoViewActivity.Companion.getPathKeyName()));

        partnerUploads("api/v3/image-message/send", "image", "jpeg", "width", "40", "height", "30");
        await(() -> last(MessageType.OTHER_IMAGE) != null);
        tapInList(R.id.imageViewMessageOther);
        // Their image opens from a URL under the server's files path.
        assertTrue(shadowOf(chat).getNextStartedActivity().getStringExtra(PhotoViewActivity.Companion.getPathKeyName()).startsWith(server.url() + "files/"));
        tapInList(R.id.imageViewReportOtherImage);
        // The report icon on their image opens the report sheet aimed at the partner.
        assertEquals(Long.valueOf(partner.id), ((ReportDialog) fragment("reportDialog")).getTargetId());
    }

    @Test
    public void timedPhotoIsSentAndTheirsOpensOnce() throws IOException {
        attach(chat, R.id.layoutImageTimeoutFile);
        // The timed photo item asks for confirmation before the camera starts.
        confirm();
        capture(chat);
        handBack(chat, started(chat));
        assertEquals("10000", partnerPush("IMAGE_TIMEOUT_MESSAGE").get("timeout"));

        partnerUploads("api/v2/image-timeout-message/send", "image", "jpeg", "timeout", "10000", "width", "40", "height", "30");
        await(() -> last(MessageType.OTHER_IMAGE_TIME_OUT) != null);
        tapInList(R.id.imageViewMessageOtherTimeout);
        // Their timed photo opens with the 10000 timeout it was sent with.
        assertEquals(10000L, shadowOf(chat).getNextStartedActivity().getLongExtra(PhotoViewActivity.Companion.getTimeoutKeyName(), 0));
        tapInList(R.id.imageViewMessageOtherTimeout);
        // A timed photo opens only once; a second tap only shows the already-viewed toast.
        assertEquals(chat.getString(R.string.already_view_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capturedVideoIsSentWithItsThumbnailAndSizeAndTheirsPlays() throws IOException {
        attach(chat, R.id.layoutVideoFile);
        // The camera intent is kept so its result can be handed back later.
        Intent camera = shadowOf(chat).getNextStartedActivity();
        // A 64×48 first frame is registered for the recorded file, so the thumbnail sent has that
        // size.
        ShadowMediaMetadataRetriever.addFrame(MediaFileUtils.getFirstVideoFile().getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        confirm();
        Map<String, String> push = partnerPush("VIDEO_MESSAGE");
        assertEquals("64 48", push.get("thumbWidth") + " " + push.get("thumbHeight"));
        assertTrue(push.get("thumbnailUrl").startsWith(server.url() + "files/"));

        partnerUploads("api/v2/video-message/send", "video", "mp4", "thumbImage", "jpeg", "thumbWidth", "64", "thumbHeight", "48");
        await(() -> last(MessageType.OTHER_VIDEO) != null);
        tapInList(R.id.imageViewVideoMessageOther);
        Intent player = shadowOf(chat).getNextStartedActivity();
        assertEquals(last(MessageType.OTHER_VIDEO).getMediaEntity().getPath(), player.getStringExtra(VideoViewActivity.Companion.getUrlKey()));
        // The player gets the width sent with the video as well as its path.
        assertEquals(64, player.getIntExtra(VideoViewActivity.Companion.getWidthKey(), 0));
    }

    @Test
    public void aChatRecreatedWhileTheCameraRecordsSendsTheVideoAndShowsOneWarning() {
        attach(chat, R.id.layoutVideoFile);
        Intent camera = shadowOf(chat).getNextStartedActivity();
        File video = MediaFileUtils.getFirstVideoFile();
        // Recreating while the camera records must restore exactly one WarningDialog rather than
        // add another.
        chat = controller.recreate().get();
        assertEquals(1, chat.getSupportFragmentManager().getFragments().stream().filter(f -> "WarningDialog".equals(f.getTag())).count());

        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The result goes to the new activity, which still sends the video with its thumbnail.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        confirm();
        assertEquals("64", partnerPush("VIDEO_MESSAGE").get("thumbWidth"));
    }

    @Test
    public void albumShowsItsMediaAndSendsAGifAfterConfirmButNotOneOver5MiBNorAVideoOver30MiB() throws IOException {
        File video = new File(chat.getCacheDir(), "long.mp4");
        // 30 MiB + 1 byte: just over the video limit.
        new RandomAccessFile(video, "rw").setLength(30 * 1024 * 1024 + 1);
        // 125000 is the video's duration in ms, shown below as 02:05 (125 seconds).
        Gallery.add(video, "Downloads", 125000L, 64, 48);
        File gif = picture(new File(chat.getCacheDir(), "a.gif"));
        Gallery.add(gif, "Downloads", null, 40, 30);
        attach(chat, R.id.layoutTakePhotoAlbum);
        Activity albums = started(chat);
        RecyclerView albumList = albums.findViewById(R.id.listViewAlbum);
        await(() -> albumList.getChildCount() == 2); // all, and the folder
        // The folder count is 2 because it holds both the video and the gif.
        assertEquals("2", ((TextView) albumList.getChildAt(1).findViewById(R.id.textViewAlbumPhotoCount)).getText().toString());
        albumList.getChildAt(1).performClick();
        Activity grid = started(albums);
        RecyclerView items = grid.findViewById(R.id.gridViewPhoto);
        await(() -> items.getChildCount() == 2); // newest first
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.textViewGifMark).getVisibility());
        assertEquals("Video [02:05]", ((TextView) items.getChildAt(1).findViewById(R.id.textViewVideoDescription)).getText().toString());
        items.getChildAt(1).performClick();
        // Tapping the oversized video only shows the size-limit toast.
        assertEquals(chat.getString(R.string.video_size_limit), ShadowToast.getTextOfLatestToast());

        items.getChildAt(0).performClick();
        // Picking the gif and handing results back through the grid and the album list sends it
        // after confirmation, with width 40.
        handBack(albums, grid);
        handBack(chat, albums);
        confirm();
        assertEquals("40", partnerPush("IMAGE_MESSAGE").get("width"));
        // Growing the gif to 5 MiB + 1 and handing the album result back again ends in the GIF
        // limit toast instead of a send.
        new RandomAccessFile(gif, "rw").setLength(5 * 1024 * 1024 + 1);
        handBack(chat, albums);
        confirm();
        assertEquals(chat.getString(R.string.gif_size_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioIsRecordedPlayedBackAndSentAndTheirsPlays() throws IOException {
        attach(chat, R.id.layoutAudioFile);
        View sheet = fragment("AudioRecordDialog").getView();
        for (int i = 0; i < 3; i++) sheet.findViewById(R.id.imageViewRecord).performClick(); // record, stop, play back
        await(() -> "00:01".contentEquals(((TextView) sheet.findViewById(R.id.textViewDescription)).getText()));
        sheet.findViewById(R.id.buttonSend).performClick();
        // Sending uploads the recording and pushes its URL under the server's files path.
        assertTrue(partnerPush("AUDIO_MESSAGE").get("audioUrl").startsWith(server.url() + "files/"));

        partnerUploads("api/v3/audio-message/send", "audio", "aac");
        await(() -> last(MessageType.OTHER_AUDIO) != null);
        // Their audio bubble opens the play sheet.
        tapInList(R.id.textViewAudioMessageOther);
        assertTrue(fragment("AudioPlayDialog") instanceof AudioPlayDialog);
    }

    private View callSheet(int which, String tag) {
        attach(chat, R.id.layoutCall);
        ((ListView) fragment("CallTypeSelectDialog").getView().findViewById(R.id.listView)).performItemClick(null, which, which);
        return fragment(tag).getView();
    }

    /** Confirms the call sheet and opens the call screen it starts. */
    private Activity call(View sheet) {
        sheet.findViewById(R.id.buttonConfirm).performClick();
        // Polls until the confirm has started an activity, which started then opens.
        await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        return started(chat);
    }

    @Test
    public void faceTalkCostsItsPriceAndTheCallEndsWhenThePartnerLeavesIt() {
        Activity call = call(callSheet(0, "twilioFacetalkDescriptionDialog"));
        String room = partnerPush("FACETALK_MESSAGE").get("twilioRoomName");
        assertEquals(room, call.getIntent().getStringExtra(TwilioVideoActivity.Companion.getRoomNameKey()));
        // Face talk costs 30 here: 100 points fall to 70.
        assertEquals(70, me.point);

        // The partner's phone joins the room with camera and microphone, then leaves.
        Room partnerRoom = Video.connect(chat, new ConnectOptions.Builder("token").roomName(room)
                .audioTracks(Collections.singletonList(LocalAudioTrack.create(chat, true)))
                .videoTracks(Collections.singletonList(LocalVideoTrack.create(chat, true, new CameraCapturer(chat, CameraCapturer.CameraSource.FRONT_CAMERA)))).build(),
                new RoomListenerAdapter() {
                });
        // The status text goes away once the partner is in the room. The partner leaving then
        // closes the call screen.
        await(() -> call.findViewById(R.id.textViewFaceTalkStatus).getVisibility() == View.GONE);
        partnerRoom.disconnect();
        await(call::isFinishing);
    }

    @Test
    public void callScreensRouteAudioAsACommunicationAndPutItBackWhenTheyClose() {
        AudioManager audio = (AudioManager) chat.getSystemService(Context.AUDIO_SERVICE);
        // Each call screen sets communication mode while open, and on destroy sets normal mode
        // with the speaker off.
        for (Class<? extends Activity> screen : java.util.List.of(TwilioVideoActivity.class, TwilioVoiceActivity.class)) {
            // Each screen gets its own class name as the room name.
            Intent intent = new Intent(chat, screen).putExtra("twilio.access.token", "token").putExtra("twilio.room.name", screen.getSimpleName());
            ActivityController<? extends Activity> call = Robolectric.buildActivity(screen, intent).setup();
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            call.destroy();
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
        }
    }

    @Test
    public void faceTalkNeedsThePoints() {
        // 10 points is below the 30 face talk costs, so the sheet shows the shortfall and disables
        // Confirm.
        me.point = 10;
        View sheet = callSheet(0, "twilioFacetalkDescriptionDialog");
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.textViewPointInsufficient).getVisibility());
        assertFalse(sheet.findViewById(R.id.buttonConfirm).isEnabled());
    }

    @Test
    public void voiceTalkCostsItsPriceAndTheCallClosesWhenThePartnerLeavesTheChat() {
        Activity call = call(callSheet(1, "twilioVoiceTalkDescriptionDialog"));
        assertEquals(partnerPush("VOICETALK_MESSAGE").get("twilioRoomName"), call.getIntent().getStringExtra("twilio.room.name"));
        // Voice talk costs 20: 100 becomes 80.
        assertEquals(80, me.point);

        // The partner leaving the chat, not the room, is enough to close the voice call.
        partner.json("POST", "api/v2/disconnect", "{}");
        await(call::isFinishing);
    }

    @Test
    public void theirFaceTalkBubbleJoinsTheirRoom() {
        // The partner makes a room, and its name is taken out of the JSON reply with a regex.
        String room = partner.call("POST", "api/v1/twilio/rooms", "type=FACETALK").replaceAll(".*\"name\":\"([^\"]+)\".*", "$1");
        partner.json("POST", "api/v1/facetalk-message/send", "{\"fcmOtherToken\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"twilioRoomName\":\"" + room + "\"}");
        await(() -> last(MessageType.OTHER_FACE_TALK) != null);
        tapInList(R.id.textViewFaceTalkOther);
        // Their bubble opens the same face talk sheet, whose confirm starts the call in their
        // room.
        Activity call = call(fragment("twilioFacetalkDescriptionDialog").getView());

        assertEquals(room, call.getIntent().getStringExtra(TwilioVideoActivity.Companion.getRoomNameKey()));
        // The test server's tokens join token, the room name and the user id with dashes.
        assertEquals("token-" + room + "-" + me.ranchatUserId, call.getIntent().getStringExtra(TwilioVideoActivity.Companion.getAccessTokenKey()));
    }
}
