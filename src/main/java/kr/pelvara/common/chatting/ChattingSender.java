/*
 * Sends chat traffic from the current user to the other party through the chatting server API:
 * typing signals, text, images, audio, video, face-talk and voice-talk invitations, and an
 * end-of-chat request. Every send method first checks for a stored other-user token, then builds a
 * form or multipart request from AppSettings values and the Message. It passes the resulting
 * Completable to ProcessExtensionsKt.process with a success callback and a failure callback. On
 * success the Message has progress cleared, error cleared and sentAt stamped before the caller's
 * onSuccess runs. On failure it is flagged as an error before onError runs.
 */
package kr.pelvara.common.chatting;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;

import java.io.File;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ChatApi;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.common.AppSettings;
import kr.pelvara.common.entity.message.RoomMessageCache;
import kr.pelvara.common.extensions.MediaFileUtils;
import kr.pelvara.common.extensions.NullSafeKt;
import kr.pelvara.common.extensions.ProcessExtensionsKt;
import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.photo.MediaEntity;

import com.google.firebase.iid.FirebaseInstanceId;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 메시지 전송 인터페이스
 */
public final class ChattingSender {
  public static final ChattingSender INSTANCE = new ChattingSender();

  /**
   * Only ever written by getApi, which overwrites it on every call, so it holds the most recently
   * fetched API object.
   */
  private static ChatApi serverApi;
  /**
   * Re-fetches the API from RetrofitManager on each call rather than reusing serverApi. It is
   * synchronized on the singleton, so concurrent callers never interleave the field write.
   */
  private synchronized ChatApi getApi() {
    serverApi = RetrofitManager.INSTANCE.getChattingServerApi();
    return serverApi;
  }

  private ChattingSender() {
  }

  /**
   * Returns false and shows a warning dialog when the stored other-user token is null or empty. A
   * whitespace-only token passes, because isEmpty is used rather than isBlank. Every send method
   * except sendTyping and requestEnd calls this first, and on false it marks the message as failed
   * and calls onError without touching the network.
   */
  private boolean checkOtherUser(Context context) {
    String otherToken = AppSettings.getOtherToken();
    boolean blocked = otherToken == null || otherToken.isEmpty();

    if (blocked) {
      new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.sendding_warning))
        .setMessage(context.getString(R.string.stranger_out))
        .setPositiveButton(context.getString(R.string.confirm), null)
        .show();

      return false;
    }

    return true;
  }

  /**
   * Tells the other user that this user is typing. Does nothing when there is no other user;
   * unlike the send methods it shows no dialog.
   */
  public final void sendTyping(Context context) {
    // Only null is checked here, so an empty token still sends a typing request, whereas
    // checkOtherUser would reject it.
    if (AppSettings.getOtherToken() != null) {
      ChatApi api = getApi();
      String otherToken = AppSettings.getOtherToken();
      String otherClientType = AppSettings.getOtherClientType();

      Long roomId = AppSettings.getCurrentRoomId();

      // Passes null for both callbacks, so neither outcome updates any message or notifies the
      // caller.
      ProcessExtensionsKt.process(api.sendTyping(otherToken, otherClientType, roomId), context, null, null);
    }
  }

  /**
   * Invites the other user to a face-talk room named by the message's twilioRoomName, tagged with
   * the current room id.
   */
  public final void sendFaceTalk(Context context, final Message message,
                                 final Function0<Unit> onSuccess,
                                 final Function0<Unit> onError) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    String otherToken = AppSettings.getOtherToken();
    String twilioRoomName = message.getTwilioRoomName();
    if (twilioRoomName == null) {
      // A missing room name throws a NullPointerException out of this method rather than reaching
      // onError. The other-user check has already passed by then, so no dialog is shown either.
      Intrinsics.throwNpe();
    }
    String otherClientType = AppSettings.getOtherClientType();
    Long roomId = AppSettings.getCurrentRoomId();

    FaceTalkForm form = new FaceTalkForm(otherToken, twilioRoomName, otherClientType, roomId);

    ProcessExtensionsKt.process(
      getApi().sendFaceTalkMessage(form),
      context,
      new Function0<Unit>() {
        // The message state is finalized before onSuccess so the callback sees progress false,
        // error false and a sentAt time. The message is inserted into the current-room cache only
        // after the callback returns.
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

  /**
   * otherToken and otherClientType, when given, replace the stored recipient values.
   * checkOtherUser still inspects the stored token, so an explicit recipient cannot be messaged
   * while no other user is stored.
   */
  public final void sendChat(
    final Context context,
    final Message message,
    final String otherToken,
    final String otherClientType,
    final Function0<Unit> onSuccess,
    final Function0<Unit> onError
  ) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    String recipientToken = NullSafeKt.orDefault(otherToken, AppSettings.getOtherToken());
    String content = message.getContent();
    if (content == null) {
      // A null content throws here, after the dialog check but before any request is built.
      Intrinsics.throwNpe();
    }
    String recipientClientType = NullSafeKt.orDefault(otherClientType, AppSettings.getOtherClientType());
    // 받는 사람을 따로 지정하지 않은 경우에만 현재 방 번호를 함께 보냄
    Long roomId = (otherToken == null || StringsKt.isBlank(otherToken))
      ? AppSettings.getCurrentRoomId() : null;

    // Example: with otherToken "abc" the form carries recipient "abc" and a null roomId. With
    // otherToken null it carries the stored token and the current room id.
    ChatForm form = new ChatForm(recipientToken, content, recipientClientType, roomId);

    ProcessExtensionsKt.process(
      getApi().sendTextMessage(form),
      context,
      new Function0<Unit>() {
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          // Mirrors the roomId rule above, so only messages sent into the current room are cached.
          // A text sent to an explicit recipient is never stored in the current-room cache.
          if (otherToken == null || StringsKt.isBlank(otherToken)) {
            RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
          }
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

  /**
   * isTimeout picks the timed upload, which adds the message's timeout. Both variants send the
   * file under the part name "image" with its width and height.
   */
  public final void sendImage(final Context context, final Message message,
                              boolean isTimeout,
                              final Function0<Unit> onSuccess,
                              final Function0<Unit> onError) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    final MediaEntity entity = message.getMediaEntity();
    if (entity == null) {
      // Image messages must carry a MediaEntity. A null one throws before any request is built.
      Intrinsics.throwNpe();
    }

    // compose applies the transformer immediately when it is called, so resizing and request
    // building run synchronously inside sendImage, before process receives the Completable. The
    // completed source passed in as it is ignored and replaced by the upload call.
    Completable completable = Completable.complete().compose(new CompletableTransformer() {
      @Override
      public CompletableSource apply(Completable it) {
        return buildUpload(it);
      }

      public Completable buildUpload(Completable it) {
        // GIF files are sent without a resizeImage call. For other images resizeImage runs before
        // getFile, width and height are read, so those reads happen after the resize.
        if (!entity.isGif()) {
          entity.resizeImage();
        }

        // The file body is built once, before the branch, and both upload variants wrap it in the
        // same "image" part.
        final RequestBody image = RequestBody.create(MediaType.parse("multipart/form-data"), entity.getFile());
        if (isTimeout) {
          ChatApi api = INSTANCE.getApi();

          RequestBody token = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherToken());
          MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image",
            MediaFileUtils.buildTimestampedName(entity.getFile()), image);

          // A timed image must carry its timeout; a null one throws here, before any upload
          // is sent.
          Long timeout = message.getTimeout();
          if (timeout == null) {
            Intrinsics.throwNpe();
          }

          int width = entity.getWidth();
          int height = entity.getHeight();
          RequestBody otherClientType = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherClientType());
          Long roomId = AppSettings.getCurrentRoomId();

          // Same fields as the untimed call below, plus the timeout inserted after the image part.
          return api.uploadImageTimeoutMessage(token,
            imagePart, timeout, width, height, otherClientType, roomId);
        } else {
          ChatApi api = INSTANCE.getApi();

          RequestBody token = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherToken());
          MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image",
            MediaFileUtils.buildTimestampedName(entity.getFile()), image);

          int width = entity.getWidth();
          int height = entity.getHeight();
          RequestBody otherClientType = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherClientType());
          Long roomId = AppSettings.getCurrentRoomId();

          return api.uploadImageMessage(token,
            imagePart, width, height, otherClientType, roomId);
        }
      }
    });

    ProcessExtensionsKt.process(
      completable,
      context,
      new Function0<Unit>() {
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

  /**
   * Sends this device's Firebase instance token, not the other user's, with the current room id.
   * There is no checkOtherUser call, so it runs even when no other user is stored. Null callbacks
   * mean the result is not reported.
   */
  public final void requestEnd(Context context) {
    ChatApi api = getApi();

    Long roomId = AppSettings.getCurrentRoomId();

    ProcessExtensionsKt.process(api.requestEnd(FirebaseInstanceId.getInstance().getToken(), roomId), context, null, null);
  }

  /**
   * Same flow as sendFaceTalk but wraps the room name in a VoiceTalkForm and calls the voice-talk
   * endpoint.
   */
  public final void sendVoiceTalk(Context context, final Message message,
                                  final Function0<Unit> onSuccess,
                                  final Function0<Unit> onError) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    String otherToken = AppSettings.getOtherToken();
    String twilioRoomName = message.getTwilioRoomName();
    // A message without a twilio room name throws a NullPointerException to the caller instead of
    // invoking onError.
    if (twilioRoomName == null) {
      Intrinsics.throwNpe();
    }
    String otherClientType = AppSettings.getOtherClientType();
    Long roomId = AppSettings.getCurrentRoomId();

    VoiceTalkForm form = new VoiceTalkForm(otherToken, twilioRoomName, otherClientType, roomId);

    ProcessExtensionsKt.process(
      getApi().sendVoiceTalkMessage(form),
      context,
      new Function0<Unit>() {
        // State is set before onSuccess so the callback sees the final values, and the message is
        // cached afterwards.
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

  /**
   * Uploads the audio file as a multipart part named "audio" with the recipient token, client type
   * and current room id. Unlike images and videos, it sends no width or height and does no
   * resizing.
   */
  public final void sendAudio(
    Context context,
    final Message message,
    final Function0<Unit> onSuccess,
    final Function0<Unit> onError
  ) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    MediaEntity entity = message.getMediaEntity();
    if (entity == null) {
      Intrinsics.throwNpe();
    }
    // The audio file is located through the entity's path string and a new File, whereas image and
    // video read entity.getFile() directly.
    String audioPath = entity.getPath();

    File audioFile = new File(audioPath);
    RequestBody audio = RequestBody.create(MediaType.parse("multipart/form-data"), audioFile);
    ChatApi api = getApi();

    RequestBody token = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherToken());
    // The upload file name comes from MediaFileUtils.buildTimestampedName on the local file rather
    // than the file's own name.
    MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio",
      MediaFileUtils.buildTimestampedName(audioFile), audio);
    RequestBody otherClientType = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherClientType());
    Long roomId = AppSettings.getCurrentRoomId();

    ProcessExtensionsKt.process(
      api.uploadAudioMessage(token, audioPart, otherClientType, roomId),
      context,
      new Function0<Unit>() {
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

  /**
   * Uploads a video together with its thumbnail. The entity must therefore supply both getFile and
   * getThumbFile, along with the width and height sent alongside.
   */
  public final void sendVideo(
    Context context,
    final Message message,
    final Function0<Unit> onSuccess,
    final Function0<Unit> onError
  ) {
    if (!checkOtherUser(context)) {
      message.setProgress(false);
      message.setError(true);
      onError.invoke();

      return;
    }

    MediaEntity entity = message.getMediaEntity();
    if (entity == null) {
      Intrinsics.throwNpe();
    }
    RequestBody video = RequestBody.create(MediaType.parse("multipart/form-data"), entity.getFile());
    RequestBody thumbnail = RequestBody.create(MediaType.parse("multipart/form-data"), entity.getThumbFile());
    ChatApi api = getApi();

    RequestBody token = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherToken());
    // The video goes under part name "video" and the thumbnail under "thumbImage". Each file name
    // is built from its own file, so the two parts get separate timestamped names.
    MultipartBody.Part videoPart = MultipartBody.Part.createFormData("video",
      MediaFileUtils.buildTimestampedName(entity.getFile()), video);
    MultipartBody.Part thumbPart = MultipartBody.Part.createFormData("thumbImage",
      MediaFileUtils.buildTimestampedName(entity.getThumbFile()), thumbnail);
    int width = entity.getWidth();
    int height = entity.getHeight();
    RequestBody otherClientType = RequestBody.create(MediaType.parse("text/plain"), AppSettings.getOtherClientType());
    Long roomId = AppSettings.getCurrentRoomId();

    // Argument order is token, video, thumbnail, width, height, client type and room id, matching
    // the uploadVideoMessage signature.
    ProcessExtensionsKt.process(
      api.uploadVideoMessage(token, videoPart, thumbPart,
        width, height, otherClientType, roomId),
      context,
      new Function0<Unit>() {
        // As in the other sends, the message is finalized before onSuccess and cached after it.
        public final void onSent() {
          message.setProgress(false);
          message.setError(false);
          message.setSentAt(new Date());

          onSuccess.invoke();

          RoomMessageCache.INSTANCE.insertCurrentRoomMessage(message);
        }

        @Override
        public Unit invoke() {
          onSent();
          return Unit.INSTANCE;
        }
      },
      new Function0<Unit>() {
        // A failed upload leaves the message flagged as an error with progress cleared, so the
        // caller can offer a resend.
        public final void onFailed() {
          message.setProgress(false);
          message.setError(true);
          onError.invoke();
        }

        @Override
        public Unit invoke() {
          onFailed();
          return Unit.INSTANCE;
        }
      }
    );
  }

}
