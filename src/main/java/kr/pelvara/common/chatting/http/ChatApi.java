/*
 * Declares the app's HTTP calls for a Retrofit proxy. Each method's annotations decide whether its
 * arguments fill path placeholders, query parameters, form fields, multipart parts or a
 * converter-serialized body. The RxJava return types defer the work: a request is sent only when
 * the returned Completable or Observable is subscribed, and each new subscription sends it again.
 * Several resources share one path and differ only by verb, such as ranchatusers,
 * ranchatusers/blocked and messages.
 */
package kr.pelvara.common.chatting.http;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

import kr.pelvara.common.PointProperty;
import kr.pelvara.common.VersionProperty;
import kr.pelvara.common.avatar.AvatarDto;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.MessageForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.matching.MatchingHistoryDto;
import kr.pelvara.common.message.MessageBulkForm;
import kr.pelvara.common.message.MessageDto;
import kr.pelvara.common.payment.SkuItemDto;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomDto;
import kr.pelvara.common.safety.AttestKeyDto;
import kr.pelvara.common.safety.AttestVerifyRequest;
import kr.pelvara.common.setting.FaqDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Server endpoints for chat, rooms, users and payments. The annotations map each method to an HTTP
 * verb and path, and the {name} placeholders in a path are filled from the matching path
 * parameters. Methods returning Completable carry no response body, while those returning Observable deliver a
 * typed value.
 */
public interface ChatApi {
    @GET("/api/v2/enable-languages")
    Observable<List<String>> getEnabledLanguages();

    /**
     * avatarId is a primitive long, so the path always gets a value.
     */
    @PUT("/api/v1/avatars/{avatarId}")
    Completable selectAvatar(@Path("avatarId") long avatarId);

    /**
     * The recipient id sits in the path and the amount travels in the form body, so a transfer of
     * 50 to user 7 posts amount=50 to /api/v1/ranchatusers/7/transfer/point.
     */
    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/{otherUserId}/transfer/point")
    Completable transferPoint(@Path("otherUserId") long otherUserId, @Field("amount") int amount);

    @FormUrlEncoded
    @POST("/api/v1/read-message")
    Completable readMessage(@Field("otherUserId") Long otherUserId, @Field("roomId") Long roomId);

    /**
     * reasonType is a plain string here, so this signature does not limit its values.
     */
    @FormUrlEncoded
    @POST("/api/v3/report")
    Completable reportUser(@Field("otherUserId") Long otherUserId, @Field("reasonType") String reasonType, @Field("reasonDetail") String reasonDetail);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/nickname")
    Completable updateNickname(@Field("nickname") String nickname);

    @FormUrlEncoded
    @POST("/api/v1/payments/charge")
    Completable chargePayment(@Field("skuName") String skuName, @Field("additionalData") String additionalData);

    /**
     * Addresses the other side by its push token and client type rather than by user id, together
     * with the room.
     */
    @FormUrlEncoded
    @POST("/api/v2/typing")
    Completable sendTyping(@Field("fcmOtherToken") String fcmOtherToken, @Field("otherClientType") String otherClientType, @Field("roomId") Long roomId);

    /**
     * The whole form object is handed to the Retrofit converter, so the form class's fields set
     * the body keys.
     */
    @POST("/api/v3/text-message/send")
    Completable sendTextMessage(@Body ChatForm textMessage);

    @POST("/api/v3/connect")
    Completable connect(@Body ConnectForm connectForm);

    /**
     * The DisconnectForm carries the other side's token and client type, the same pair that
     * sendTyping sends as form fields.
     */
    @POST("/api/v2/disconnect")
    Completable disconnect(@Body DisconnectForm disconnectForm);

    @POST("/api/v1/facetalk-message/send")
    Completable sendFaceTalkMessage(@Body FaceTalkForm faceTalkForm);

    @POST("/api/v1/voicetalk-message/send")
    Completable sendVoiceTalkMessage(@Body VoiceTalkForm voiceTalkForm);

    @POST("/api/v2/messages")
    Completable sendMessage(@Body MessageForm messageForm);

    @POST("/api/v1/ranchatusers/attest")
    Completable verifyAttest(@Body AttestVerifyRequest attestForm);

    /**
     * This is a multipart upload. Text parts are passed as request bodies (RequestBody) and the file as a
     * MultipartBody.Part part. Width and height travel as separate parts, so the receiver can size the image
     * without decoding it.
     */
    @Multipart
    @POST("/api/v3/image-message/send")
    Completable uploadImageMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part image, @Part("width") int width, @Part("height") int height,
            @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    /**
     * Like the image upload, plus a timeout part. The converter turns primitive parts such as
     * timeout, width and height into bodies, and a null Long roomId part is left out of the
     * request.
     */
    @Multipart
    @POST("/api/v2/image-timeout-message/send")
    Completable uploadImageTimeoutMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part image, @Part("timeout") long timeout,
            @Part("width") int width, @Part("height") int height, @Part("otherClientType") RequestBody otherClientType,
            @Part("roomId") Long roomId);

    @Multipart
    @POST("/api/v3/audio-message/send")
    Completable uploadAudioMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part audio,
            @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    /**
     * Takes two file parts; thumbWidth and thumbHeight describe the thumbnail part, not the video.
     */
    @Multipart
    @POST("/api/v2/video-message/send")
    Completable uploadVideoMessage(@Part("fcmOtherToken") RequestBody fcmOtherToken, @Part MultipartBody.Part video, @Part MultipartBody.Part thumbnail,
            @Part("thumbWidth") int thumbWidth, @Part("thumbHeight") int thumbHeight,
            @Part("otherClientType") RequestBody otherClientType, @Part("roomId") Long roomId);

    /**
     * The boolean is sent as the text true or false.
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-alarm")
    Completable updateAlarmUse(@Field("use") boolean use);

    /**
     * This uses the same path as getMessages, but with a different annotation and a messageId
     * query.
     */
    @DELETE("/api/v1/messages")
    Observable<List<MessageDto>> deleteMessage(@Query("messageId") Long messageId);

    @POST("/api/v1/bulk-messages")
    Observable<List<String>> sendBulkMessages(@Body MessageBulkForm messageBulkForm);

    /**
     * Retrofit's string conversion turns the enum into a form value, by default through
     * toString().
     */
    @FormUrlEncoded
    @POST("/api/v1/twilio/rooms")
    Observable<TwilioRoomDto> createTwilioRoom(@Field("type") TwilioRoomType type);

    @POST("/api/v1/matching/histories/{id}/ack")
    Completable acknowledgeMatchingHistory(@Path("id") long historyId);

    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/block")
    Completable blockUser(@Field("otherUserId") Long otherUserId);

    @FormUrlEncoded
    @POST("/api/v1/feedbacks")
    Completable sendFeedback(@Field("feedback") String feedback);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-search")
    Completable updateSearchUse(@Field("use") boolean use);

    @GET("/api/v2/country/me")
    Observable<CountryDto> getMyCountry();

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-allow-room-accept")
    Completable updateRoomAcceptUse(@Field("use") boolean use);

    /**
     * GET reads the user on the same path that signIn posts to and deleteRanchatUser deletes.
     */
    @GET("/api/v1/ranchatusers")
    Observable<RanchatUserDto> getRanchatUser();

    /**
     * Registers this device's user, known by the USER-UNIQUE-KEY header, and returns the user.
     * Signing in again returns the same user.
     */
    @POST("/api/v1/ranchatusers")
    Observable<RanchatUserDto> signIn();

    /**
     * Tells the server that a call in the room has ended, for this device's push token.
     */
    @FormUrlEncoded
    @POST("/api/v1/talk/end")
    Completable requestEnd(@Field("fcmToken") String fcmToken, @Field("roomId") Long roomId);

    @DELETE("/api/v1/ranchatusers")
    Completable deleteRanchatUser();

    @GET("/api/v1/faqs")
    Observable<List<FaqDto>> getFaqs();

    @GET("/api/v1/properties/point")
    Observable<PointProperty> getPointProperty();

    @GET("/api/v1/properties/version")
    Observable<VersionProperty> getVersionProperty();

    /**
     * createRoom yields an Integer while getRoomCount yields a Long, so the two numbers arrive as
     * different boxed types.
     */
    @FormUrlEncoded
    @POST("/api/v1/rooms")
    Observable<Integer> createRoom(@Field("otherUserId") Long otherUserId);

    @GET("/api/v1/payments/subscribe")
    Observable<SubscribeDto> getSubscribe();

    @GET("/api/v1/matching/histories")
    Observable<List<MatchingHistoryDto>> getMatchingHistories();

    /**
     * A null query leaves the parameter out of the URL entirely.
     */
    @GET("/api/v1/ranchatusers/others")
    Observable<List<OtherUserDto>> getOtherUsers(@Query("query") String query);

    @DELETE("/api/v1/rooms")
    Completable deleteRoom(@Query("roomId") Long roomId);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/fcm-token")
    Completable updateFcmToken(@Field("fcmToken") String fcmToken);

    @GET("/api/v1/properties/attest_key")
    Observable<AttestKeyDto> getAttestKey();

    @GET("/api/v2/payments/skunames")
    Observable<List<SkuItemDto>> getSkuNames();

    @GET("/api/v1/avatars")
    Observable<List<AvatarDto>> getAvatars();

    @FormUrlEncoded
    @PUT("/api/v1/rooms/allow")
    Completable allowRoom(@Field("roomId") Long roomId);

    @GET("/api/v1/messages")
    Observable<List<MessageDto>> getMessages();

    /**
     * roomName is URL-encoded into the path, so a name containing a slash stays one segment.
     */
    @GET("/api/v1/twilio/token/{roomName}")
    Observable<TwilioAccessTokenDto> getTwilioAccessToken(@Path("roomName") String roomName);

    /**
     * Deletes with a userId query on the path that getBlockedUsers reads. The key here is userId,
     * whereas blockUser sends otherUserId.
     */
    @DELETE("/api/v1/ranchatusers/blocked")
    Completable unblockUser(@Query("userId") Long userId);

    @GET("/api/v2/rooms")
    Observable<List<RoomDto>> getRooms();

    @GET("/api/v1/rooms/count")
    Observable<Long> getRoomCount();

    @GET("/api/v1/ranchatusers/blocked")
    Observable<List<OtherUserDto>> getBlockedUsers();

    @GET("/api/v1/payments/subscribe/benefit")
    Observable<SubscribeBenefitDto> getSubscribeBenefit();

}
