package kr.pelvara.common.chatting.http;

import b.b.b_2;
import b.b.i_2;

import f.c.c_2;
import f.c.e_2;
import f.c.f_2;
import f.c.l;
import f.c.o;
import f.c.p;
import f.c.q;
import f.c.s;
import f.c.t;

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

import okhttp3.ab;
import okhttp3.w;

/**
 * Server endpoints for chat, rooms, users and payments. The annotations map each method to an HTTP
 * verb and path, and the {name} placeholders in a path are filled from the matching path
 * parameters. Methods returning b_2 carry no response body, while those returning i_2 deliver a
 * typed value.
 */
public interface ChatApi {
    @f_2(a = "/api/v2/enable-languages")
    i_2<List<String>> getEnabledLanguages();

    @p(a = "/api/v1/avatars/{avatarId}")
    b_2 selectAvatar(@s(a = "avatarId") long avatarId);

    /**
     * The path id selects who receives the points, and the amount is sent as a form field. The
     * code here does no check that the amount is positive.
     */
    @e_2
    @o(a = "/api/v1/ranchatusers/{otherUserId}/transfer/point")
    b_2 transferPoint(@s(a = "otherUserId") long otherUserId, @c_2(a = "amount") int amount);

    /**
     * Both ids are boxed Long, so either can be null.
     */
    @e_2
    @o(a = "/api/v1/read-message")
    b_2 readMessage(@c_2(a = "otherUserId") Long otherUserId, @c_2(a = "roomId") Long roomId);

    @e_2
    @o(a = "/api/v3/report")
    b_2 reportUser(@c_2(a = "otherUserId") Long otherUserId, @c_2(a = "reasonType") String reasonType, @c_2(a = "reasonDetail") String reasonDetail);

    @e_2
    @p(a = "/api/v1/ranchatusers/nickname")
    b_2 updateNickname(@c_2(a = "nickname") String nickname);

    @e_2
    @o(a = "/api/v1/payments/charge")
    b_2 chargePayment(@c_2(a = "skuName") String skuName, @c_2(a = "additionalData") String additionalData);

    @e_2
    @o(a = "/api/v2/typing")
    b_2 sendTyping(@c_2(a = "fcmOtherToken") String fcmOtherToken, @c_2(a = "otherClientType") String otherClientType, @c_2(a = "roomId") Long roomId);

    /**
     * The ChatForm object is sent as the whole request body rather than as form fields.
     */
    @o(a = "/api/v3/text-message/send")
    b_2 sendTextMessage(@f.c.a_2 ChatForm textMessage);

    @o(a = "/api/v3/connect")
    b_2 connect(@f.c.a_2 ConnectForm connectForm);

    @o(a = "/api/v2/disconnect")
    b_2 disconnect(@f.c.a_2 DisconnectForm disconnectForm);

    @o(a = "/api/v1/facetalk-message/send")
    b_2 sendFaceTalkMessage(@f.c.a_2 FaceTalkForm faceTalkForm);

    @o(a = "/api/v1/voicetalk-message/send")
    b_2 sendVoiceTalkMessage(@f.c.a_2 VoiceTalkForm voiceTalkForm);

    @o(a = "/api/v2/messages")
    b_2 sendMessage(@f.c.a_2 MessageForm messageForm);

    @o(a = "/api/v1/ranchatusers/attest")
    b_2 verifyAttest(@f.c.a_2 AttestVerifyRequest attestForm);

    /**
     * This is a multipart upload. Text parts are passed as request bodies (ab) and the file as a
     * w.b_2 part. Width and height travel as separate parts, so the receiver can size the image
     * without decoding it.
     */
    @l
    @o(a = "/api/v3/image-message/send")
    b_2 uploadImageMessage(@q(a = "fcmOtherToken") ab fcmOtherToken, @q w.b_2 image, @q(a = "width") int width, @q(a = "height") int height,
            @q(a = "otherClientType") ab otherClientType, @q(a = "roomId") Long roomId);

    /**
     * Same as uploadImageMessage, with an added timeout part. Its unit is whatever the server
     * expects.
     */
    @l
    @o(a = "/api/v2/image-timeout-message/send")
    b_2 uploadImageTimeoutMessage(@q(a = "fcmOtherToken") ab fcmOtherToken, @q w.b_2 image, @q(a = "timeout") long timeout,
            @q(a = "width") int width, @q(a = "height") int height, @q(a = "otherClientType") ab otherClientType,
            @q(a = "roomId") Long roomId);

    @l
    @o(a = "/api/v3/audio-message/send")
    b_2 uploadAudioMessage(@q(a = "fcmOtherToken") ab fcmOtherToken, @q w.b_2 image,
            @q(a = "otherClientType") ab otherClientType, @q(a = "roomId") Long roomId);

    /**
     * Both the video and its thumbnail are sent as file parts. The dimensions given are those of
     * the thumbnail.
     */
    @l
    @o(a = "/api/v2/video-message/send")
    b_2 uploadVideoMessage(@q(a = "fcmOtherToken") ab fcmOtherToken, @q w.b_2 image, @q w.b_2 thumbnail,
            @q(a = "thumbWidth") int thumbWidth, @q(a = "thumbHeight") int thumbHeight,
            @q(a = "otherClientType") ab otherClientType, @q(a = "roomId") Long roomId);

    @e_2
    @p(a = "/api/v1/ranchatusers/use-alarm")
    b_2 updateAlarmUse(@c_2(a = "use") boolean use);

    /**
     * This uses the same path as getMessages, but with a different annotation and a messageId
     * query, so the two calls must not be confused.
     */
    @f.c.b_2(a = "/api/v1/messages")
    i_2<List<MessageDto>> getMessage(@t(a = "messageId") Long messageId);

    @o(a = "/api/v1/bulk-messages")
    i_2<List<String>> sendBulkMessages(@f.c.a_2 MessageBulkForm messageBulkForm);

    @e_2
    @o(a = "/api/v1/twilio/rooms")
    i_2<TwilioRoomDto> createTwilioRoom(@c_2(a = "type") TwilioRoomType type);

    @o(a = "/api/v1/matching/histories/{id}/ack")
    b_2 acknowledgeMatchingHistory(@s(a = "id") long historyId);

    @e_2
    @o(a = "/api/v1/ranchatusers/block")
    b_2 blockUser(@c_2(a = "otherUserId") Long otherUserId);

    @e_2
    @o(a = "/api/v1/feedbacks")
    b_2 sendFeedback(@c_2(a = "feedback") String feedback);

    @e_2
    @p(a = "/api/v1/ranchatusers/use-search")
    b_2 updateSearchUse(@c_2(a = "use") boolean use);

    @f_2(a = "/api/v2/country/me")
    i_2<CountryDto> getMyCountry();

    @e_2
    @p(a = "/api/v1/ranchatusers/use-allow-room-accept")
    b_2 updateRoomAcceptUse(@c_2(a = "use") boolean use);

    @f_2(a = "/api/v1/ranchatusers")
    i_2<RanchatUserDto> getRanchatUser();

    /**
     * Shares its path with getRanchatUser. The annotation on each method alone decides which
     * operation is called.
     */
    @f.c.b_2(a = "/api/v1/ranchatusers")
    b_2 deleteRanchatUser();

    @f_2(a = "/api/v1/faqs")
    i_2<List<FaqDto>> getFaqs();

    @f_2(a = "/api/v1/properties/point")
    i_2<PointProperty> getPointProperty();

    @f_2(a = "/api/v1/properties/version")
    i_2<VersionProperty> getVersionProperty();

    /**
     * The Integer in the response is the value the server returns for the newly created room.
     */
    @e_2
    @o(a = "/api/v1/rooms")
    i_2<Integer> createRoom(@c_2(a = "otherUserId") Long otherUserId);

    @f_2(a = "/api/v1/payments/subscribe")
    i_2<SubscribeDto> getSubscribe();

    @f_2(a = "/api/v1/matching/histories")
    i_2<List<MatchingHistoryDto>> getMatchingHistories();

    @f_2(a = "/api/v1/ranchatusers/others")
    i_2<List<OtherUserDto>> getOtherUsers(@t(a = "query") String query);

    @f.c.b_2(a = "/api/v1/rooms")
    b_2 deleteRoom(@t(a = "roomId") Long roomId);

    @e_2
    @p(a = "/api/v1/ranchatusers/fcm-token")
    b_2 updateFcmToken(@c_2(a = "fcmToken") String fcmToken);

    @f_2(a = "/api/v1/properties/attest_key")
    i_2<AttestKeyDto> getAttestKey();

    @f_2(a = "/api/v2/payments/skunames")
    i_2<List<SkuItemDto>> getSkuNames();

    @f_2(a = "/api/v1/avatars")
    i_2<List<AvatarDto>> getAvatars();

    @e_2
    @p(a = "/api/v1/rooms/allow")
    b_2 allowRoom(@c_2(a = "roomId") Long roomId);

    @f_2(a = "/api/v1/messages")
    i_2<List<MessageDto>> getMessages();

    @f_2(a = "/api/v1/twilio/token/{roomName}")
    i_2<TwilioAccessTokenDto> getTwilioAccessToken(@s(a = "roomName") String roomName);

    /**
     * The query parameter is named userId, unlike the otherUserId field used by blockUser.
     */
    @f.c.b_2(a = "/api/v1/ranchatusers/blocked")
    b_2 unblockUser(@t(a = "userId") Long userId);

    @f_2(a = "/api/v2/rooms")
    i_2<List<RoomDto>> getRooms();

    @f_2(a = "/api/v1/rooms/count")
    i_2<Long> getRoomCount();

    @f_2(a = "/api/v1/ranchatusers/blocked")
    i_2<List<OtherUserDto>> getBlockedUsers();

    @f_2(a = "/api/v1/payments/subscribe/benefit")
    i_2<SubscribeBenefitDto> getSubscribeBenefit();

}
