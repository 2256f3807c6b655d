/*
 * Reads and writes one private SharedPreferences file through static methods. init must run before
 * any other call, because prefs and editor stay null until then.
 */
package kr.pelvara.common.extensions;

import android.content.Context;
import android.content.SharedPreferences;

import kr.pelvara.common.common.AppContext;

public class PrefUtils {
    /**
     * One editor is shared by every put and reused after each commit.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    public static void init() {
        prefs = AppContext.getContext().getSharedPreferences("kr.example.strangerchat", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
