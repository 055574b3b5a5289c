/*
 * Turns identifiers into space-separated title-case words. Each public method picks a split
 * pattern, then a shared helper splits the input, trims the pieces, drops empty ones, capitalises
 * each from lower camel to upper camel, and joins them with single spaces. An empty input gives an
 * empty string.
 */
package com.galroto.gerrit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Streams;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class StringUtils {

    private static final Pattern UNDERSCORE_PATTERN = Pattern.compile("_");
    /**
     * The lookahead splits before each uppercase letter without removing it, and also splits on
     * underscores.
     */
    private static final Pattern VAR_CASE_PATTERN =
                        Pattern.compile("(?=\\p{Upper})|_");

    public static String underscoreToUpperCamelWithSpaces(String input) {
        // For example, "full_sync_run" gives "Full Sync Run".
        return replacePatternToTitleCaseWithSpaces(UNDERSCORE_PATTERN, input);
    }

    public static String variableCaseToTitleCaseWithSpaces(String input) {
        // "maxRetryCount" splits into "max", "Retry", "Count" and gives "Max Retry Count";
        // consecutive capitals split apart, so "getURL" gives "Get U R L".
        return replacePatternToTitleCaseWithSpaces(VAR_CASE_PATTERN, input + ' ');
    }

    private static String replacePatternToTitleCaseWithSpaces(
                                                                                    Pattern pattern,
                                                                                    String input) {
        List<String> upperCamelWithSpaces = Streams
                        .stream(Splitter
                            .on(pattern)
                            .trimResults()
                            .omitEmptyStrings().split(input))
                        .map(r -> CaseFormat.LOWER_CAMEL
                            .to(CaseFormat.UPPER_CAMEL, r))
                        .collect(Collectors.toList());
        return Joiner.on(' ').join(upperCamelWithSpaces);
    }

    private StringUtils() {
        // Utility class, this prevents it from creating instances.
    }

}
