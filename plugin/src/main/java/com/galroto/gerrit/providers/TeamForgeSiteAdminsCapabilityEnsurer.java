/*
 * Grants the site-admins group the server administration global capability by overriding the hooks
 * of the inherited ensure(): the group reference, an access section holding the rule, the commit
 * message and the error logging. The base constructor receives the All-Projects name provider, the
 * config changer factory and the server identity. It is one of the three ensurers run by
 * TeamForgeSiteAdminsEnsurer.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.converters.GroupReferenceDataProvider;
import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GlobalCapability;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.GerritPersonIdent;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.PersonIdent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeSiteAdminsCapabilityEnsurer
        extends AbstractAllProjectsEnsurer {

    private static final Logger LOG =
            LoggerFactory.getLogger(TeamForgeSiteAdminsCapabilityEnsurer.class);

    @Inject
    TeamForgeSiteAdminsCapabilityEnsurer(AllProjectsNameProvider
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
        // A fresh global-capabilities section that carries only this one rule, not the
        // capabilities already in the config.
        AccessSection globalCaps =
                new AccessSection(AccessSection.GLOBAL_CAPABILITIES);
        // The true argument makes the section create the permission when it is missing, so
        // administrate is never null here.
        Permission administrate = globalCaps
                .getPermission(GlobalCapability.ADMINISTRATE_SERVER,
                               true);
        // config.resolve ties the rule to the group entry known to this project config rather than
        // to the bare reference.
        PermissionRule rule =
                new PermissionRule(config.resolve(group));
        administrate.add(rule);
        return globalCaps;
    }

    @Override
    protected String formatCommitMessage(GroupReference group) {
        // Produces one line of the form "<capability>" capability granted to "<group name>", ended
        // by the platform line separator from %n.
        return String.format(
                "\"%s\" capability granted to \"%s\"%n",
                GlobalCapability.ADMINISTRATE_SERVER,
                group.getName());
    }

    @Override
    protected void logEnsureError(String projectName,
                                  GroupReference group,
                                  Exception e) {
        // SLF4J fills the two placeholders with the capability and the project name, and because
        // the last argument is a Throwable it logs e with its stack trace. The group parameter is
        // not logged.
        LOG.error("Cannot setup \"{}\" capability for project: {}",
                  GlobalCapability.ADMINISTRATE_SERVER,
                  projectName,
                  e);
    }
}
