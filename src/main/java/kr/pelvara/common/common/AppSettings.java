package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.extensions.StringUtils;

/**
 * Process-wide static settings. Most getters prefer the primary value and fall back to the
 * fallback value when the primary is null.
 */
public class AppSettings {
    private static String languageCode;
    private static String regionCode;
    private static String primaryCountryCode;
    private static String timeZone;
    private static String market;
    private static Long userId;
    private static Long lastLoginTime;
    private static String uniqueKey;
    private static String fallbackLanguageCode;
    private static String fallbackCountryCode;
    private static String fallbackRegionCode;
    private static String fallbackTimeZone;
    private static String fallbackMarket;
    private static Long fallbackUserId;
    private static Long currentRoomId;

    public AppSettings() {
    }

    public static String getPrimaryCountryCode() {
        return primaryCountryCode;
    }

    /**
     * This sets the same userId field that getUserId reads first. The fallback user id is
     * consulted only while this is null.
     */
    public static void setPrimaryUserId(Long userId) {
        AppSettings.userId = userId;
    }

    public static void setPrimaryCountryCode(String country) {
        AppSettings.primaryCountryCode = country;
    }

    public static String getLanguageCode() {
        return languageCode != null ? languageCode : fallbackLanguageCode;
    }

    public static void setLastLoginTime(Long timestamp) {
        AppSettings.lastLoginTime = timestamp;
    }

    public static void setMarket(String anMarket) {
        AppSettings.market = anMarket;
    }

    /**
     * Returns the primary country code if present, otherwise the fallback country code.
     */
    public static String getCountryCode() {
        return primaryCountryCode == null ? fallbackCountryCode : primaryCountryCode;
    }

    public static void setFallbackUserId(Long userId) {
        AppSettings.fallbackUserId = userId;
    }

    public static void setRegionCode(String regionCode) {
        AppSettings.regionCode = regionCode;
    }

    public static String getTimeZone() {
        return timeZone == null ? fallbackTimeZone : timeZone;
    }

    public static void setFallbackLanguageCode(String languageCode) {
        AppSettings.fallbackLanguageCode = languageCode;
    }

    public static Long getLastLoginTime() {
        return lastLoginTime;
    }

    public static void setFallbackCountryCode(String country) {
        AppSettings.fallbackCountryCode = country;
    }

    public static Long getUserId() {
        return userId != null ? userId : fallbackUserId;
    }

    public static void setLanguageCode(String aLanguage) {
        AppSettings.languageCode = aLanguage;
    }

    public static String getRegionCode() {
        return regionCode != null ? regionCode : fallbackRegionCode;
    }

    /**
     * True if the given zone equals either the fallback or the primary zone.
     */
    public static boolean isTimeZone(String pTimeZone) {
        return StringUtils.allEqual(pTimeZone, fallbackTimeZone) || StringUtils.allEqual(pTimeZone, timeZone);
    }

    public static String getMarket() {
        return market != null ? market : fallbackMarket;
    }

    public static void setTimeZone(String tz) {
        AppSettings.timeZone = tz;
    }

    /**
     * Synchronized so that concurrent first calls cannot both read the device id and store it
     * twice. The key is cached in memory and persisted, so it stays the same across launches even
     * if the id changes later.
     */
    public static synchronized String getUniqueKey() {
        if (uniqueKey == null) {
            uniqueKey = PrefUtils.getString("user.unique.key", null);
            if (uniqueKey == null) {
                uniqueKey = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                PrefUtils.putString("user.unique.key", uniqueKey);
            }
        }

        return uniqueKey;
    }

    public static void setFallbackRegionCode(String regionCode) {
        AppSettings.fallbackRegionCode = regionCode;
    }

    /**
     * Clears only the fallback market, time zone, user id and region. The primary values, the
     * language and country fallbacks, and the unique key are all left in place.
     */
    public static void clearSession() {
        setFallbackMarket(null);
        setFallbackTimeZone(null);
        setFallbackUserId(null);
        setFallbackRegionCode(null);
    }

    public static void setFallbackTimeZone(String timeZone) {
        AppSettings.fallbackTimeZone = timeZone;
    }

    /**
     * Reads the current configuration locale each time, not any stored language code.
     */
    public static Locale getLocale() {
        return AppContext.getContext().getResources().getConfiguration().locale;
    }

    /**
     * The room whose messages are being sent now: the friend room open in the room chat, or the
     * random chat's room. Null when no room is open.
     */
    public static Long getCurrentRoomId() {
        return currentRoomId;
    }

    public static void setCurrentRoomId(Long roomId) {
        AppSettings.currentRoomId = roomId;
    }

    public static void setFallbackMarket(String market) {
        AppSettings.fallbackMarket = market;
    }
}
