/*
 * Null-safe emptiness check in which null counts as empty.
 */
package com.melnelor.bdf.util.base;

import java.util.Collection;

public class CollectionUtil {

    /** 判断集合是否为null或空 */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
