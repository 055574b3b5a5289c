/*
 * Base class for adding permission rules to All-Projects without duplicating them. ensure() asks
 * the subclass for a group and opens a configuration change on All-Projects. Inside the change's
 * Configurator, it merges the subclass's wanted access section into the loaded config. The change
 * is authored by the injected server identity and carries a message from the subclass. Every
 * failure goes to the subclass's logger instead of reaching the caller.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.ProjectConfigurationChanger;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.gerrit.server.git.ProjectConfig;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Makes sure All-Projects grants what {@link #createAccessSection} describes. Rules already there
 * are kept; only the missing ones are added, so nothing is committed when all are present.
 */
public abstract class AbstractAllProjectsEnsurer {

    private final AllProjectsNameProvider allProjectsNameProvider;
    private final ProjectConfigurationChanger.Factory configChangerFactory;
    /**
     * Author identity of the commit that the configuration change makes.
     */
    private final PersonIdent serverIdent;

    protected AbstractAllProjectsEnsurer(AllProjectsNameProvider allProjectsNameProvider,
                                         ProjectConfigurationChanger.Factory configChangerFactory,
                                         PersonIdent serverIdent) {
        this.allProjectsNameProvider = allProjectsNameProvider;
        this.configChangerFactory = configChangerFactory;
        this.serverIdent = serverIdent;
    }

    protected abstract GroupReference createGroupReference();

    /**
     * Gets the loaded config so implementations can resolve the group against it. The returned
     * section only serves as a template whose rules are merged; it is never installed as it is.
     */
    protected abstract AccessSection createAccessSection(ProjectConfig config, GroupReference group);

    protected abstract String formatCommitMessage(GroupReference group);

    /**
     * Called for any IOException, ConfigInvalidException or RuntimeException that ensure()
     * catches, after which ensure() returns normally.
     */
    protected abstract void logEnsureError(String projectName, GroupReference group, Exception e);

    public void ensure() {
        final GroupReference group = createGroupReference();
        // Read before the change starts so the error log can name the project even when opening it
        // fails.
        String projectName = allProjectsNameProvider.get().get();
        try {
            configChangerFactory.create(allProjectsNameProvider.get())
                    .configure(new ProjectConfigurationChanger.Configurator() {
                        @Override
                        public PersonIdent getIdent() {
                            return serverIdent;
                        }

                        @Override
                        public void configure(ProjectConfig config) {
                            // Runs against the config the changer loaded. merge edits the config
                            // in place instead of replacing the section, so rules for other groups
                            // stay.
                            merge(config, createAccessSection(config, group));
                        }

                        @Override
                        public String getCommitMessage() {
                            return formatCommitMessage(group);
                        }
                    });
        } catch (IOException | ConfigInvalidException | RuntimeException e) {
            logEnsureError(projectName, group, e);
        }
    }

    private static void merge(ProjectConfig config, AccessSection wanted) {
        // The true flag creates the section when the config lacks it, and getPermission below does
        // the same for each permission.
        AccessSection section = config.getAccessSection(wanted.getName(), true);
        for (Permission permission : wanted.getPermissions()) {
            Permission target = section.getPermission(permission.getName(), true);
            for (PermissionRule rule : permission.getRules()) {
                // Rules match by group only, so an existing rule for the same group is left
                // unchanged even if its action or range differs from the wanted rule.
                if (target.getRule(rule.getGroup()) == null) {
                    target.add(rule);
                }
            }
        }
    }
}
