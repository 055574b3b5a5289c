// Stands in for the vendor library com.galroto.ctf.base.text.
package com.galroto.ctf.base.text;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
