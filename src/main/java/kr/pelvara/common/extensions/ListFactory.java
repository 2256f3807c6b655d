/*
 * Creates new mutable ArrayLists, either empty or holding a shallow copy of a given list.
 */
package kr.pelvara.common.extensions;

import java.util.ArrayList;
import java.util.List;

public class ListFactory {
    public static <T> List<T> createEmptyList() {
        return new ArrayList<>();
    }

    public static <T> List<T> copyList(List<T> list) {
        return new ArrayList<>(list);
    }
}
