package com.galravex.lib.util;

public class StringUtil {

    /**
     * Keeps each character once, at its first occurrence: "0000-00" gives "0-". Null gives "".
     */
    public static String filter(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (sb.indexOf(String.valueOf(c)) < 0) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
