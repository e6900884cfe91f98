/*
 * Null-safe blank check: null, empty or whitespace-only means blank.
 */
package com.melnelor.bdf.util.base;

public class StringUtil {

    /** 判断字符串是否为null、空或仅含空白字符 */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
