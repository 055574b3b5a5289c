/*
 * Grants the site-admins group non-force push on the project configuration ref. It uses the same
 * hooks as its capability and read siblings: group reference, access section, commit message and
 * error log.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeSiteAdminsPushEnsurer
        extends AbstractAllProjectsEnsurer {

    private static final Logger LOG =
            LoggerFactory.getLogger(TeamForgeSiteAdminsPushEnsurer.class);

    @Inject
    TeamForgeSiteAdminsPushEnsurer(AllProjectsNameProvider
                                           allProjectsNameProvider,
                                   ProjectConfigurationChanger.Factory
                                           configChangerFactory,
                                   @GerritPersonIdent PersonIdent
                                           serverIdent) {
        super(allProjectsNameProvider, configChangerFactory, serverIdent);
    }

    @Override
    protected GroupReference createGroupReference() {
        return GroupReferenceDataProvider.getSiteAdminsReference();
    }

    @Override
    protected AccessSection createAccessSection(ProjectConfig config,
                                                GroupReference group) {
        // The rule is built on its own and then resolved against the config, so it points at the
        // config's own group entry.
        Permission permission = new Permission(Permission.PUSH);
        PermissionRule permissionRule = new PermissionRule(config.resolve(group));
        // Force is off, so the grant covers ordinary pushes and not forced updates of the ref.
        permissionRule.setForce(false);
        permission.add(permissionRule);
        // RefNames.REFS_CONFIG is refs/meta/config, the ref where Gerrit keeps project settings
        // and access rules.
        AccessSection section = new AccessSection(RefNames.REFS_CONFIG);
        // setPermissions replaces the section's list, which leaves push as its only permission.
        section.setPermissions(Lists.newArrayList(permission));
        return section;
    }

    @Override
    protected String formatCommitMessage(GroupReference group) {
        // Produces one line of the form "<permission>" granted to "<group name>", ended by the
        // platform line separator from %n.
        return String.format(
                "\"%s\" granted to \"%s\"%n",
                Permission.PUSH,
                group.getName()
                );
    }

    @Override
    protected void logEnsureError(String projectName,
                                  GroupReference group,
                                  Exception e) {
        // The two placeholders take the permission name and the project name, and the trailing
        // exception is logged with its stack trace. The group parameter is not used.
        LOG.error("Cannot grant \"{}\" permission for project: {}",
                  Permission.PUSH,
                  projectName,
                  e);
    }
}
