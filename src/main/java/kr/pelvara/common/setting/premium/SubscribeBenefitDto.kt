package kr.pelvara.common.setting.premium

import java.util.Date

/**
 * What premium gives, and the state of the user's subscription with the date it renews or ends.
 */
data class SubscribeBenefitDto(val benefitDescription: String, val state: SubscribeState, val expiredAt: Date?)
