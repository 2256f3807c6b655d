/*
 * String checks built on TextUtils.isEmpty, which treats null and "" alike.
 */
package kr.pelvara.common.extensions;

import android.text.TextUtils;

public abstract class StringUtils {

    /**
     * Called with no arguments, it returns false.
     */
    public static boolean anyEmpty(String... values) {
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static String emptyIfBlank(String str) {
        // Only null and "" become ""; whitespace such as " " is returned unchanged.
        return anyEmpty(str) ? "" : str;
    }

    public static boolean allEqual(String... values) {
        if (anyEmpty(values)) {
            return false;
        }
        // Needs at least one value: with none, anyEmpty is false and values[0] throws. Example:
        // ("a","a") is true, while ("a","") and ("a","b") are false.
        String first = values[0];
        int length = values.length;
        int i = 0;
        while (i < length) {
            if (first.equals(values[i])) {
                i++;
            } else {
                return false;
            }
        }
        return true;
    }
}
