package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeAllProjectsCleanup;
import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsName;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.group.SystemGroupBackend;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to remove permissions for Anonymous and Registered Users
 */
@Singleton
public class RevokePermissions {

    private static final Logger LOG = LoggerFactory.getLogger(RevokePermissions.class);

    /**
     * Handed to AccessHelper.filterProjectPermissions together with notGroups; it matches null
     * permissions and any permission named addPatchSet in any letter case, e.g. "ADDPATCHSET".
     */
    private static final Predicate<Permission> EXCLUDE = new Predicate<Permission>() {
        @Override
        public boolean test(Permission permission) {
            // addPatchSet permissions are removed as well
            return permission == null || "addPatchSet".equalsIgnoreCase(permission.getName());
        }
    };

    private final AllProjectsName allProjects;
    private final ProjectConfigurationChanger cfgChanger;
    private final PersonIdent ident;
    private final boolean revoke;
    private final GroupReference anonymous;
    private final GroupReference registered;

    /**
     * Returns false only for a rule whose group equals the anonymous or registered reference
     * resolved in the constructor; null rules and rules without a group return true.
     */
    private final Predicate<PermissionRule> notGroups = new Predicate<PermissionRule>() {
        @Override
        public boolean test(PermissionRule rule) {
            if (rule == null) {
                return true;
            }
            if (rule.getGroup() == null) {
                return true;
            }
            return !rule.getGroup().equals(anonymous) &&
                   !rule.getGroup().equals(registered);
        }
    };

    /**
     * Changes the given section in place and returns the same object; null and the
     * GLOBAL_CAPABILITIES section pass through unchanged.
     */
    private final Function<AccessSection, AccessSection> cleaner = new Function<AccessSection, AccessSection>() {
        @Override
        public AccessSection apply(AccessSection section) {
            if (section == null || "GLOBAL_CAPABILITIES".equals(section.getName())) {
                return section;
            }
            // Drop rules granted to anonymous and registered users
            section.setPermissions(AccessHelper.filterProjectPermissions(EXCLUDE, notGroups, section));
            return section;
        }
    };

    @Inject
    public RevokePermissions(SystemGroupBackend systemGroupBackend,
                             AllProjectsNameProvider allProjectsNameProvider,
                             ProjectConfigurationChanger.Factory configChangerFactory,
                             @GerritPersonIdent PersonIdent ident,
                             @TeamForgeAllProjectsCleanup boolean revoke) {
        // The All-Projects name and the changer bound to it are fixed once, at construction.
        this.allProjects = allProjectsNameProvider.get();
        this.cfgChanger = configChangerFactory.create(allProjects);
        this.ident = ident;
        this.revoke = revoke;
        // Both system group references are looked up once here and reused by notGroups,
        // denyAllRead and the log and commit messages.
        this.anonymous = systemGroupBackend.getGroup(SystemGroupBackend.ANONYMOUS_USERS);
        this.registered = systemGroupBackend.getGroup(SystemGroupBackend.REGISTERED_USERS);
    }

    public void revoke() {
        // The flag comes from the @TeamForgeAllProjectsCleanup binding; when it is false, no
        // configuration is read or committed.
        if (!revoke) {
            return;
        }

        try {
            ProjectConfigurationChanger.Configurator configurator = new AccessSectionConfigurator();
            cfgChanger.configure(configurator);
        } catch (ConfigInvalidException | IOException e) {
            LOG.error("Cannot remove permissions granted to '{}', '{}'",
                      anonymous.getName(), registered.getName(), e);
        }
    }

    private class AccessSectionConfigurator implements ProjectConfigurationChanger.Configurator {
        @Override
        public void configure(ProjectConfig project) throws IOException {
            // The map step mutates each section before filtering, so a section whose permissions
            // are all stripped is dropped by HAS_PERMISSIONS.
            List<AccessSection> sections =
                project.getAccessSections().stream()
                       .map(cleaner)
                       .filter(AccessHelper.HAS_PERMISSIONS)
                       .collect(Collectors.toList());

            AccessHelper.mergeConfiguration(project, sections, project.getAccessSections());

            // This must run after the cleanup: notGroups rejects any rule of these two groups, so
            // deny rules added earlier would be filtered out again.
            denyAllRead(project, anonymous, registered);
            removeExclusiveMetaRead(project);
        }

        @Override
        public String getCommitMessage() {
            return String.format("Remove permissions granted to '%s' and '%s' groups",
                                 anonymous.getName(), registered.getName());
        }

        @Override
        public PersonIdent getIdent() {
            return ident;
        }

        private void denyAllRead(ProjectConfig config, GroupReference ...groups) {
            final AccessSection all = config.getAccessSection("refs/*", true);

            final Permission p = all.getPermission(Permission.READ, true);
            // Existing Read rules are kept, and one non-forced deny rule per group is appended,
            // with the group resolved through the config first.
            final List<PermissionRule> rules = new ArrayList<>(p.getRules());
            for (GroupReference group : groups) {
                final PermissionRule permissionRule = new PermissionRule(config.resolve(group));
                permissionRule.setForce(false);
                permissionRule.setDeny();
                rules.add(permissionRule);
            }
            p.setRules(rules);
        }

        private void removeExclusiveMetaRead(ProjectConfig config) {
            // Without the create flag, the lookup returns null when the section is absent, and
            // then nothing is changed.
            final AccessSection meta = config.getAccessSection("refs/meta/config");
            if (meta == null) {
                return;
            }

            final Permission p = meta.getPermission(Permission.READ);
            if (p == null) {
                return;
            }

            // Only the exclusive flag is cleared; the rules inside the Read permission stay as
            // they are.
            p.setExclusiveGroup(false);
        }
    }
}
