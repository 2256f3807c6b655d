/*
 * Passes only the five chat-message push types (text, image, image timeout, video and audio). Any
 * other push type posted on the bus as an AbstractFcmDto does not trigger RoomListActivity's
 * throttled reload.
 */
package kr.pelvara.common.room;

import io.reactivex.functions.Predicate;

import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;

final class FcmMessageFilter<T> implements Predicate<AbstractFcmDto> {

    /**
     * Holds no state, so one shared instance serves every subscription.
     */
    public static final FcmMessageFilter INSTANCE = new FcmMessageFilter<AbstractFcmDto>();

    @Override
    public final boolean test(AbstractFcmDto it) {
        return it instanceof TextMessageFcmDto ||
                it instanceof ImageMessageFcmDto ||
                it instanceof ImageTimeoutMessageFcmDto ||
                it instanceof VideoMessageFcmDto ||
                it instanceof AudioMessageFcmDto;
    }
}
