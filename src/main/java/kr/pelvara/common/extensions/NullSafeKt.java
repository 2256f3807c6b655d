/*
 * Returns the given string, or the fallback when it is null.
 */
package kr.pelvara.common.extensions;

public final class NullSafeKt {
    public static final String orDefault(String str, String defaultStr) {
        return str != null ? str : defaultStr;
    }
}
