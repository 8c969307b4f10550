package com.ixtanex.util;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * True when the text is not null and holds a character that is not white space.
     */
    public static boolean isNotBlank(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
