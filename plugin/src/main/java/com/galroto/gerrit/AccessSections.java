/*
 * Rebuilds access sections so that each of their permissions keeps only the rules a predicate
 * accepts. filterPermissionRules copies the input into a list and maps each section's permissions
 * through the function from permissionTransformer. It writes the new permission list back into the
 * section object, so the sections passed in are changed in place as well as returned.
 */
package com.galroto.gerrit;

import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/** Filters {@link PermissionRule}s in {@link AccessSection}s. */
public final class AccessSections {
    /**
     * The input is iterated twice, once by the copy and once by the loop, so it must yield the
     * same sections both times. A section is removed only when it has no permissions at all. A
     * permission whose rules all fail the predicate is kept with an empty rule list; for example,
     * a section with one permission and zero passing rules stays in the result.
     */
    public static Iterable<AccessSection> filterPermissionRules(
            Iterable<AccessSection> in,
            final Predicate<PermissionRule> predicate) {

        List<AccessSection> sections = Lists.newArrayList(in);
        Function<Permission, Permission> transformer = permissionTransformer(predicate);

        for (AccessSection section : in) {
            List<Permission> filteredSections =
                    section.getPermissions().stream()
                            .map(transformer)
                            .collect(Collectors.toList());

            if (filteredSections.isEmpty()) {
                sections.remove(section);
            } else {
                section.setPermissions(filteredSections);
            }
        }

        return sections;
    }

    /**
     * Each call builds a new Permission that carries the original name, the exclusive-group flag
     * and the filtered rules, leaving the input permission's own rule list untouched.
     */
    private static Function<Permission, Permission> permissionTransformer(
            final Predicate<PermissionRule> predicate) {

        return new Function<Permission, Permission>() {
            @Override
            public Permission apply(@Nonnull Permission input) {
                List<PermissionRule> rules =
                        input.getRules().stream()
                                .filter(predicate)
                                .collect(Collectors.toList());
    
                Permission permission = new Permission(input.getName());
                permission.setRules(rules);
                permission.setExclusiveGroup(input.getExclusiveGroup());

                return permission;
            }
        };
    }

    private AccessSections() {
    }
}
