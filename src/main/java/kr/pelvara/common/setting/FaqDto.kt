package kr.pelvara.common.setting

/**
 * One question and its answer.
 */
data class FaqDto(val title: String, val content: String)
