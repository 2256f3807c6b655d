package kr.pelvara.common.country

/**
 * The country the server reports for this user.
 */
data class CountryDto(val countryCode: String)
