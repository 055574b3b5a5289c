/*
 * Turns one BasicAccessRight into Gerrit access sections for a fixed group. A fresh visitor builds
 * a single section from the right. If the section's ref name holds a "{RepoParams/@name}" token,
 * the section is copied once for each value of that parameter in repoParams, with the token
 * replaced. Each returned section then gets the forced replication allow rule on its exclusive
 * permissions. If the visitor throws, the error is logged and an empty list is returned.
 */
package com.galroto.gerrit.converters;

import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MappingConverter implements
        Function<BasicAccessRight, Iterable<AccessSection>> {

    private final GroupReference group;
    private final Multimap<String, String> repoParams;

    private static final Logger LOG = LoggerFactory
            .getLogger(MappingConverter.class);
    private static final Pattern REPO_PARAM_PATTERN = Pattern
            .compile("\\{RepoParams\\/\\@(\\w+)\\}");
    /**
     * A single static rule, built once when the class loads. The same instance is added to every
     * exclusive permission and is the value compared by equals() to avoid adding it twice.
     */
    private static final PermissionRule ALLOW_REPLICATION_RULE = new PermissionRule(
            GroupReferenceDataProvider.getReplicationReference());
    static {
        ALLOW_REPLICATION_RULE.setAction(PermissionRule.Action.ALLOW);
        ALLOW_REPLICATION_RULE.setForce(true);
    }

    /**
     * group must be non-null. repoParams is only read when a section name contains a parameter
     * token.
     */
    public MappingConverter(final GroupReference group,
            final Multimap<String, String> repoParams) {
        this.group = Preconditions.checkNotNull(group);
        this.repoParams = repoParams;
    }

    @Override
    public Iterable<AccessSection> apply(@Nullable final BasicAccessRight input) {
        if (input == null) {
            return Collections.emptyList();
        }
        // A new visitor for each input, so no section state carries over between calls.
        BasicAccessRightConverter visitor = new BasicAccessRightConverter(group);
        try {
            input.accept(visitor);
        } catch (Exception e) {
            LOG.warn("Applying repo category failed: ", e);
            return new ArrayList<AccessSection>();
        }
        AccessSection accessSection = visitor.getAccessSection();
        final Matcher repoParamMatcher = REPO_PARAM_PATTERN
                .matcher(accessSection.getName());
        // If the refs does not contain a repository parameter we
        // return the AccessSection "as is", as the refs is used "as is".
        if (!repoParamMatcher.find()) {
            return Arrays
                    .asList(fixReplicationWithExclusiveFlag(accessSection));
        }
        // String.replace swaps every occurrence of this exact token. A second, different token
        // found later in the name is left in place.
        final String tokenToBeReplaced = repoParamMatcher.group(0);
        final String repoParamName = repoParamMatcher.group(1);
        return expandAccessSection(accessSection, tokenToBeReplaced,
                repoParamName);
    }

    private Iterable<AccessSection> expandAccessSection(
            AccessSection accessSection, String tokenToBeReplaced,
            String repoParamName) {
        List<AccessSection> accessSectionList = new ArrayList<>();
        // Multimap.get gives an empty collection for an unknown name, so a parameter with no
        // values yields no sections at all. With the values "main" and "dev", two sections are
        // produced, one for each ref.
        for (String value : getRepoParamValues(repoParamName)) {
            String newRef = accessSection.getName().replace(tokenToBeReplaced,
                    value);
            AccessSection newAccessSection = new AccessSection(newRef);
            // Each expanded section gets its own Permission objects, so that rules merged into one
            // ref later do not show up in its sibling refs.
            List<Permission> permissions = new ArrayList<>();
            for (Permission permission : accessSection.getPermissions()) {
                Permission copy = new Permission(permission.getName());
                copy.setExclusiveGroup(permission.getExclusiveGroup());
                // The rule list is copied, but the PermissionRule objects inside it are still
                // shared with the template section.
                copy.setRules(Lists.newArrayList(permission.getRules()));
                permissions.add(copy);
            }
            newAccessSection.setPermissions(permissions);
            accessSectionList.add(fixReplicationWithExclusiveFlag(newAccessSection));
        }
        return accessSectionList;
    }

    /**
     * Changes the given section in place and returns the same instance. Permissions that are not
     * exclusive are left untouched.
     */
    private AccessSection fixReplicationWithExclusiveFlag(AccessSection accessSection) {
        List<Permission> permissions = accessSection.getPermissions();
        for (Permission permission : permissions) {
            // force replication permission if exclusive group
            if (!permission.getExclusiveGroup()) {
                continue;
            }
            List<PermissionRule> oldRules = Lists.newArrayList(permission
                    .getRules());
            // The labeled block lets the loop skip the add as soon as an equal rule is found, so
            // the rule is added at most once per permission.
            all: {
              for (PermissionRule oldRule : oldRules) {
                if (ALLOW_REPLICATION_RULE.equals(oldRule)) {
                  break all;
                }
              }
              permission.add(ALLOW_REPLICATION_RULE);
            }
        }
        accessSection.setPermissions(permissions);
        return accessSection;
    }

    private Iterable<String> getRepoParamValues(String paramName) {
        return repoParams.get(paramName);
    }

}
