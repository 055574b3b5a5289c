// Stands in for the vendor library com.galroto.ctf.base: exception ids and root causes.
package com.galroto.ctf.base;

import com.galroto.ctf.base.text.StringUtil;

import java.util.UUID;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * The innermost cause of {@code t}, or {@code t} itself when it has none. A cause cycle ends
     * the walk at the last exception not yet seen.
     */
    public static Throwable fetchRootCause(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * Returns {@code exceptionId} when it is set; otherwise a new unique id when {@code generate}
     * is true, else null.
     */
    public static String getExceptionId(String exceptionId, boolean generate) {
        if (!StringUtil.isEmpty(exceptionId) || !generate) {
            return exceptionId;
        }
        return UUID.randomUUID().toString();
    }
}
