/*
 * Static helpers that test configured filter values against strings, account names, group sets and
 * numeric bounds, where an empty pattern or empty list puts no restriction and passes. A pattern
 * starting with a caret is matched as a regular expression against the whole value, while any
 * other pattern is compared literally after whitespace is normalized on both sides.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class FilterUtils {

    private static final String REGEX_PREFIX = "^";

    public static boolean matchPattern(String pattern, String value) {
        return Strings.isNullOrEmpty(pattern) || 
                matches(pattern, value);
    }

    public static boolean matchPattern(String pattern,
            List<String> list) {

        // True as soon as any list element matches; an empty pattern passes even when the list is
        // empty.
        return Strings.isNullOrEmpty(pattern)
                || list.stream().filter(new MatchingPredicate(pattern)).findAny().isPresent();
    }

    private static class MatchingPredicate implements Predicate<String> {
        private final String pattern;

        public MatchingPredicate(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean test(String input) {
            return matches(pattern, input);
        }
    }

    private static boolean matches(String pattern, String value) {
        if (pattern.startsWith(REGEX_PREFIX)) {
            // matches() requires the whole value to match, and DOTALL lets a dot cross line
            // breaks; a null value is matched as an empty string.
            return Pattern.compile(pattern, Pattern.DOTALL)
                    .matcher(Strings.nullToEmpty(value)).matches();
        } else {
            // Literal case: a pattern of a, tab, b, space and a value of a, space, b, carriage
            // return both normalize to "a b", so they are equal.
            pattern = normalize(pattern);
            value = normalize(value);
            return value.equals(pattern);
        }
    }

    private static String normalize(String string) {
        return Strings.nullToEmpty(string).replaceAll("\r", "")
                .replaceAll("\t", " ").trim();
    }

    public static boolean matchAccount(List<String> list, UserDTO user) {
        if (list.isEmpty()) {
            return true;
        }
        if (user == null || Strings.isNullOrEmpty(user.getName())) {
            return false;
        }
        // Exact, case-sensitive comparison of the user's name against each list entry.
        return list.stream().filter(Predicate.isEqual(user.getName()))
                .findAny().isPresent();
    }

    public static boolean matchGroups(List<String> groupList,
            UserDTO user) {
        if (groupList.isEmpty()) {
            return true;
        }
        Set<String> result = ImmutableSet.copyOf(groupList);
        // Passes when the user belongs to at least one listed group.
        return Sets.intersection(result, user.getGroups()).size() > 0;
    }

    public static boolean checkBoundary(Integer min, Integer max, Integer value) {
        // A null bound leaves that side open: min 2, max null and value 5 passes, while min 2 and
        // value 1 fails.
        return (min == null || min <= value) && (max == null || max >= value);
    }

    public static boolean checkBoundary(Long min, Long max, Integer value) {
        // Each Long bound is narrowed with intValue before it is compared with the int value.
        return (min == null || min.intValue() <= value) && (max == null || max.intValue() >= value);
    }

    private FilterUtils() {}
}
