/*
 * Splits a list into consecutive chunks of at most size elements, copying each chunk into its own
 * ArrayList.
 */
package com.wellano.plugin.print.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {}

    /** 按 size 拆成连续的子列表 */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        // E.g. 5 items with size 2 give chunks of 2, 2 and 1; callers must pass a positive size.
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
