package kr.pelvara.common

/**
 * Prices in points, as the server sets them: a face talk, a voice talk, and one bulk message per
 * person reached.
 */
data class PointProperty(val faceTalkPrice: Int, val voiceTalkPrice: Int, val bulkMessagePrice: Int)
