package kr.pelvara.common

/**
 * The lowest version code the server still serves.
 */
data class VersionProperty(val minVersionCode: Int)
