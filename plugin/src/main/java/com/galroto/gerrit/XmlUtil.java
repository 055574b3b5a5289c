/*
 * Static helper that escapes text for XML element content.
 */
package com.galroto.gerrit;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

/**
 * Escapes text placed into XML sent to TeamForge.
 */
public final class XmlUtil {

    /**
     * Escapes markup characters, keeping line breaks (commit messages, diffs and posts are
     * multi-line); null gives an empty string.
     */
    public static String escape(String text) {
        // The content escaper leaves tabs and newlines as they are; for example, a<b becomes
        // a&lt;b.
        return XmlEscapers.xmlContentEscaper().escape(Strings.nullToEmpty(text));
    }

    private XmlUtil() {
    }
}
