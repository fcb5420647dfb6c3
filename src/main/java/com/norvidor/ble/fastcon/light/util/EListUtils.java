/*
 * Null-safe emptiness test: null and an empty collection both give true.
 */
package com.norvidor.ble.fastcon.light.util;

import java.util.Collection;

/** List checks. */
public class EListUtils {

    private EListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
