/*
 * Singleton that joins strings with a delimiter through Kotlin's joinToString.
 */
package kr.pelvara.common.extensions;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListJoiner {
    public static final ListJoiner INSTANCE = new ListJoiner();

    private ListJoiner() {
    }

    public final String join(List<String> strings, String delimiter) {
        // A limit of -1 means no truncation: ["a","b"] with ", " gives "a, b".
        return CollectionsKt.joinToString(strings, delimiter, "", "", -1, "...", null);
    }
}
