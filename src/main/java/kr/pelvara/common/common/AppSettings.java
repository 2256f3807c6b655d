package kr.pelvara.common.common;

import android.provider.Settings;

import java.util.Locale;

import kr.pelvara.common.extensions.PrefUtils;
import kr.pelvara.common.extensions.StringUtils;

/**
 * Process-wide static settings: the chat partner of the current session, the open room and the
 * device's unique key. Most getters prefer the primary value and fall back to the fallback value
 * when the primary is null.
 */
public class AppSettings {
    private static String otherGender;
    private static String otherNickname;
    private static String otherProfileImage;
    private static String otherToken;
    private static String otherClientType;
    private static Long otherUserId;
    private static Long lastLoginTime;
    private static String uniqueKey;
    private static String fallbackOtherGender;
    private static String fallbackOtherProfileImage;
    private static String fallbackOtherNickname;
    private static String fallbackOtherToken;
    private static String fallbackOtherClientType;
    private static Long fallbackOtherUserId;
    private static Long currentRoomId;

    public AppSettings() {
    }

    public static String getPrimaryOtherProfileImage() {
        return otherProfileImage;
    }

    /**
     * This sets the same otherUserId field that getOtherUserId reads first. The fallback user id
     * is consulted only while this is null.
     */
    public static void setPrimaryOtherUserId(Long otherUserId) {
        AppSettings.otherUserId = otherUserId;
    }

    public static void setPrimaryOtherProfileImage(String profileImage) {
        AppSettings.otherProfileImage = profileImage;
    }

    public static String getOtherGender() {
        return otherGender != null ? otherGender : fallbackOtherGender;
    }

    public static void setLastLoginTime(Long timestamp) {
        AppSettings.lastLoginTime = timestamp;
    }

    public static void setOtherClientType(String clientType) {
        AppSettings.otherClientType = clientType;
    }

    /**
     * Returns the primary profile image if present, otherwise the fallback profile image.
     */
    public static String getOtherProfileImage() {
        return otherProfileImage == null ? fallbackOtherProfileImage : otherProfileImage;
    }

    public static void setFallbackOtherUserId(Long otherUserId) {
        AppSettings.fallbackOtherUserId = otherUserId;
    }

    public static void setOtherNickname(String otherNickname) {
        AppSettings.otherNickname = otherNickname;
    }

    public static String getOtherToken() {
        return otherToken == null ? fallbackOtherToken : otherToken;
    }

    public static void setFallbackOtherGender(String otherGender) {
        AppSettings.fallbackOtherGender = otherGender;
    }

    public static Long getLastLoginTime() {
        return lastLoginTime;
    }

    public static void setFallbackOtherProfileImage(String profileImage) {
        AppSettings.fallbackOtherProfileImage = profileImage;
    }

    public static Long getOtherUserId() {
        return otherUserId != null ? otherUserId : fallbackOtherUserId;
    }

    public static void setOtherGender(String gender) {
        AppSettings.otherGender = gender;
    }

    public static String getOtherNickname() {
        return otherNickname != null ? otherNickname : fallbackOtherNickname;
    }

    /**
     * True if the given token equals either the fallback or the primary token.
     */
    public static boolean isOtherToken(String token) {
        return StringUtils.allEqual(token, fallbackOtherToken) || StringUtils.allEqual(token, otherToken);
    }

    public static String getOtherClientType() {
        return otherClientType != null ? otherClientType : fallbackOtherClientType;
    }

    public static void setOtherToken(String token) {
        AppSettings.otherToken = token;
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

    public static void setFallbackOtherNickname(String otherNickname) {
        AppSettings.fallbackOtherNickname = otherNickname;
    }

    /**
     * Clears only the fallback client type, token, user id and nickname. The primary values, the
     * gender and profile image fallbacks, and the unique key are all left in place.
     */
    public static void clearSession() {
        setFallbackOtherClientType(null);
        setFallbackOtherToken(null);
        setFallbackOtherUserId(null);
        setFallbackOtherNickname(null);
    }

    public static void setFallbackOtherToken(String otherToken) {
        AppSettings.fallbackOtherToken = otherToken;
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

    public static void setFallbackOtherClientType(String otherClientType) {
        AppSettings.fallbackOtherClientType = otherClientType;
    }
}
