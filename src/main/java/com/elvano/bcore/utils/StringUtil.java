/*
 * Converts any value to text, giving an empty string for null.
 */
package com.elvano.bcore.utils;

public class StringUtil {

    /** null 转为空字符串 */
    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
