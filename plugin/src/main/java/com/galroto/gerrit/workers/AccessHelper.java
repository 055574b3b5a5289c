package com.galroto.gerrit.workers;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gerrit.common.ProjectAccessUtil;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.git.ProjectConfig;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Helper class to work with {@link com.google.gerrit.common.data.AccessSection}.
 *
 */
public class AccessHelper {

    /**
     * Null sections and sections with a null or empty permission list both fail this test.
     */
    public final static Predicate<AccessSection> HAS_PERMISSIONS = new Predicate<AccessSection>() {
        @Override
        public boolean test(AccessSection section) {
            return section != null && notEmpty(section.getPermissions());
        }
    };

    /**
     * Null permissions and permissions with a null or empty rule list both fail this test, so it
     * drops whatever the mapping step left without rules.
     */
    final static Predicate<Permission> HAS_RULES = new Predicate<Permission>() {
        @Override
        public boolean test(Permission permission) {
            return permission != null && notEmpty(permission.getRules());
        }
    };

    /**
     * Filters out unwanted permission rules.
     *
     * @param pred                  - Predicate to exclude unwanted permission.
     * @param projectPermissionRule - Access section whose permissions are filtered.
     * @return List of {@link Permission}s with filtered rules.
     */
    public static List<Permission> filterProjectPermissions(Predicate<PermissionRule> pred,
                                                            AccessSection projectPermissionRule) {

        // The Permission objects of the given section are changed in place: their rule lists are
        // replaced, so the caller's section sees the filtered rules too. A permission left with no
        // rules is absent from the result but still present in the section.
        List<Permission> result = projectPermissionRule.getPermissions()
                .stream()
                .map(new Function<Permission, Permission>() {
                    @Override
                    public Permission apply(Permission p) {
                        // A null entry is passed through and then dropped by HAS_RULES, which
                        // rejects null.
                        if (p == null) {
                            return null;
                        }

                        p.setRules(filterProjectRules(pred, p.getRules()));
                        return p;
                    }
                })
                .filter(HAS_RULES)
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Filters out unwanted permission rules.
     *
     * @param excludePerms          - Predicate to exclude unwanted permissions.
     * @param pred                  - Predicate to exclude unwanted permission rule.
     * @param projectPermissionRule - Access section whose permissions are filtered.
     * @return List of {@link Permission}s with filtered rules.
     */
    public static List<Permission> filterProjectPermissions(final Predicate<Permission> excludePerms,
                                                            final Predicate<PermissionRule> pred,
                                                            AccessSection projectPermissionRule) {

        List<Permission> result = projectPermissionRule.getPermissions()
                .stream()
                .map(new Function<Permission, Permission>() {
                    @Override
                    public Permission apply(Permission p) {
                        if (p == null) {
                            return null;
                        }

                        // Excluded permissions keep all their rules, but they are still dropped
                        // from the result if they had no rules to begin with.
                        if (excludePerms.test(p)) {
                            return p;
                        }

                        p.setRules(filterProjectRules(pred, p.getRules()));
                        return p;
                    }
                })
                .filter(HAS_RULES)
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Updates specified configuration with provided and existing sections.
     *
     * @param config             - Project configuration which will be updated.
     * @param additionalSections - Sections which will be added to configuration
     * @param existingSections   - Sections which already exists in configuration
     */
    public static void mergeConfiguration(ProjectConfig config, List<AccessSection> additionalSections,
                                          Iterable<AccessSection> existingSections) {
        // The additional sections come before the existing ones in the list handed to
        // mergeSections.
        List<AccessSection> mergedSections = ProjectAccessUtil.mergeSections(Lists.newArrayList(
                Iterables.concat(additionalSections, existingSections)));

        for (AccessSection section : mergedSections) {
            config.replace(section);
        }

        // This runs after the replace loop so that sections the merge left without permissions do
        // not stay in the configuration.
        removeAccessSectionsWithNoPermissions(config);
    }

    private static List<PermissionRule> filterProjectRules(Predicate<PermissionRule> pred, List<PermissionRule> rule) {
        return rule.stream()
                .filter(pred)
                .collect(Collectors.toList());
    }

    private static void removeAccessSectionsWithNoPermissions(ProjectConfig config) {
        for (AccessSection section : config.getAccessSections()) {
            if (!notEmpty(section.getPermissions())) {
                config.remove(section);
            }
        }
    }

    /**
     * A null list counts as empty.
     */
    private static boolean notEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    private AccessHelper() {
    }
}
