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

@Singleton
public class RevokePermissions {

  private static final Logger LOG = LoggerFactory.getLogger(RevokePermissions.class);
  /**
   * Matches a null permission or one named addPatchSet in any letter case, such as "ADDPATCHSET".
   * It is passed to AccessHelper.filterProjectPermissions together with notGroups.
   */
  private static final Predicate<Permission> EXCLUDE =
      new Predicate<Permission>() {

        @Override
        public boolean test(Permission permission) {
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
   * Returns false only for a rule whose group equals anonymous or registered. A null rule or a
   * rule without a group returns true.
   */
  private final Predicate<PermissionRule> notGroups =
      new Predicate<PermissionRule>() {

        @Override
        public boolean test(PermissionRule rule) {
          if (rule == null || rule.getGroup() == null) {
            return true;
          }
          return !rule.getGroup().equals(anonymous) && !rule.getGroup().equals(registered);
        }
      };

  /**
   * Changes the given section in place and returns that same object. A null section and the global
   * capabilities section come back untouched.
   */
  private final Function<AccessSection, AccessSection> cleaner =
      new Function<AccessSection, AccessSection>() {

        @Override
        public AccessSection apply(AccessSection section) {
          if (section == null) {
            return section;
          }
          // do not touch capabilities
          if (AccessSection.GLOBAL_CAPABILITIES.equals(section.getName())) {
            return section;
          }

          section.setPermissions(
              AccessHelper.filterProjectPermissions(EXCLUDE, notGroups, section));
          return section;
        }
      };

  /**
   * The changer is bound to the All-Projects name read at construction, so every later revoke()
   * call writes to that project.
   */
  @Inject
  public RevokePermissions(
      SystemGroupBackend systemGroupBackend,
      AllProjectsNameProvider allProjectsNameProvider,
      ProjectConfigurationChanger.Factory configChangerFactory,
      @GerritPersonIdent PersonIdent ident,
      @TeamForgeAllProjectsCleanup boolean revoke) {
    this.allProjects = allProjectsNameProvider.get();
    this.cfgChanger = configChangerFactory.create(allProjects);
    this.ident = ident;
    this.revoke = revoke;
    this.anonymous = systemGroupBackend.getGroup(SystemGroupBackend.ANONYMOUS_USERS);
    this.registered = systemGroupBackend.getGroup(SystemGroupBackend.REGISTERED_USERS);
  }

  public void revoke() {
    // With the flag off, no configuration is read or written.
    if (!revoke) {
      return;
    }

    try {
      AccessSectionConfigurator configurator = new AccessSectionConfigurator();
      cfgChanger.configure(configurator);
    } catch (ConfigInvalidException | IOException e) {
      // SLF4J fills the two placeholders with the group names and logs the trailing exception as
      // the cause, so the failure is not rethrown to callers.
      LOG.error(
          "Cannot remove permissions granted to '{}', '{}'",
          anonymous.getName(),
          registered.getName(),
          e);
    }
  }

  private class AccessSectionConfigurator implements ProjectConfigurationChanger.Configurator {

    @Override
    public void configure(ProjectConfig project) throws IOException {
      // cleaner modifies the live sections while the stream maps them, so the list holds those
      // same objects minus any that fail HAS_PERMISSIONS.
      List<AccessSection> sections =
          project
              .getAccessSections()
              .stream()
              .map(cleaner)
              .filter(AccessHelper.HAS_PERMISSIONS)
              .collect(Collectors.toList());
      AccessHelper.mergeConfiguration(project, sections, project.getAccessSections());
      // The deny rules are added after the merge, so the filtering above does not act on them.
      denyAllRead(project, anonymous, registered);
      removeExclusiveMetaRead(project);
    }

    @Override
    public String getCommitMessage() {
      return String.format(
          "Remove permissions granted to '%s' and '%s' groups", anonymous.getName(), registered.getName());
    }

    @Override
    public PersonIdent getIdent() {
      return ident;
    }

    private void denyAllRead(ProjectConfig config, GroupReference... groups) {
      AccessSection all = config.getAccessSection("refs/*", true);
      Permission p = all.getPermission("read", true);
      // Existing read rules are kept, and one non-force deny rule is appended per group, so two
      // groups add two rules.
      List<PermissionRule> rules = new ArrayList<>(p.getRules());
      for (GroupReference group : groups) {
        PermissionRule permissionRule = new PermissionRule(config.resolve(group));
        permissionRule.setForce(false);
        permissionRule.setDeny();
        rules.add(permissionRule);
      }
      p.setRules(rules);
    }

    private void removeExclusiveMetaRead(ProjectConfig config) {
      // Unlike denyAllRead, this lookup creates nothing: if the section or its read permission is
      // missing, the method returns without changes.
      AccessSection meta = config.getAccessSection("refs/meta/config");
      if (meta == null) {
        return;
      }

      Permission p = meta.getPermission("read");
      if (p == null) {
        return;
      }

      p.setExclusiveGroup(false);
    }
  }
}
