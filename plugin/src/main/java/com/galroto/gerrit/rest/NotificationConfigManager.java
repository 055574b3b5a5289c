/*
 * Reads and rewrites a project's notification configuration, held in its TeamForge meta config,
 * behind an owner-rights check. The REST entry points all go through the private modify. It checks
 * that the current user owns the project. It can also check forum modify rights for the input
 * transport. It then runs performModification with a ModifyAction that turns the current config
 * collection into a new one. performModification applies the action and saves only when input is
 * non-null. The response is a NotificationConfigResource whose error code marks the step that
 * stopped it: 1 means no owner rights, 2 means forum permission was refused, and 3 means the save
 * failed.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.meta.TeamForgeConfig;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.meta.TeamForgeRepoConfigUpdate;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.transports.forum.TeamForgeForumAccess;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationConfigManager {

    /**
     * Request body for update and delete. A null transportId makes getNewConfig yield null, so the
     * action receives no config to add or remove.
     */
    static class Input {
        public String transportId;
        public boolean refUpdates;
        public boolean historyProtection;
        public boolean projectConfig;

    }

    /**
     * Receives the stored collection and the Config built from the request, which may be null. The
     * returned collection is both what gets saved and what the caller receives.
     */
    public interface ModifyAction {
        Collection<TeamForgeNotifyConfig.Config> doAction(Collection<TeamForgeNotifyConfig.Config>
                                                       config, TeamForgeNotifyConfig.Config input);
    }

    private static final Logger LOG = LoggerFactory.getLogger(NotificationConfigControl.class);

    private final ProjectCache projectCache;
    private final TeamForgeForumAccess forumAccess;
    private final RefsMetaFactory refsMetaFactory;
    private final RepositoryConfigSaver configSaver;
    private final Provider<CurrentUser> userProvider;
    private final Functions.ToNotficationConfig.Factory toNotificationConfigFactory;
    private final ProjectForumNotificationConfig.Cache configCache;

    @Inject
    NotificationConfigManager(ProjectCache projectCache,
                              TeamForgeForumAccess forumRbac,
                              RefsMetaFactory refsMetaFactory,
                              Provider<CurrentUser> userProvider,
                              ProjectForumNotificationConfig.Cache configCache,
                              Functions.ToNotficationConfig.Factory toNotificationConfigFactory,
                              RepositoryConfigSaver configSaver) {
        this.forumAccess = forumRbac;
        this.refsMetaFactory = refsMetaFactory;
        this.configCache = configCache;
        this.toNotificationConfigFactory = toNotificationConfigFactory;
        this.userProvider = userProvider;
        this.projectCache = projectCache;
        this.configSaver = configSaver;
    }


    /**
     * With null input, both the forum check and the save are skipped, so listing never writes. It
     * still requires owner rights.
     */
    public Object list(ProjectResource resource) {
        return modify(resource, null, new ModifyAction() {
            @Override
            public Collection<TeamForgeNotifyConfig.Config> doAction(Collection<TeamForgeNotifyConfig.Config> config,
                                                       TeamForgeNotifyConfig.Config input) {
                return config; //do nothing
            }
        });
    }

    /**
     * Passes false, so removal is not blocked by forum modify permission.
     */
    public Object remove(ProjectResource resource, Input input) {
        return modify(resource, input, new ModifyAction() {
            @Override
            public Collection<TeamForgeNotifyConfig.Config> doAction(Collection<TeamForgeNotifyConfig.Config> config,
                                                       TeamForgeNotifyConfig.Config input) {
                HashSet<TeamForgeNotifyConfig.Config> mutated = Sets.newHashSet(config);
                mutated.remove(input);
                return mutated;
            }
        }, false);
    }

    public Object modify(ProjectResource resource, Input input, ModifyAction action) {
        return modify(resource, input, action, true);
    }

    /**
     * Runs no permission checks. The fresh Input is non-null, so the result is always saved, while
     * its null transportId makes the action's input argument null.
     */
    public Optional<Collection<TeamForgeNotifyConfig.Config>> performModification(IdentifiedUser user,
                                                            String projectName,
                                                            String commitMsg,
                                                            ModifyAction action) {
        return performModification(new NotificationConfigManager.Input(), user, new Project.NameKey(projectName),
                commitMsg, action);
    }

    private Object modify(ProjectResource projectResource,
                          Input input, ModifyAction action, boolean checkForumPermissions) {
        Project.NameKey projectName = projectResource.getNameKey();
        NotificationConfigResource resource = new NotificationConfigResource(projectResource.getName());
        // This also returns false when the project has no cached state, and then the code is 1,
        // not some other error.
        if (!hasOwnerRights(userProvider.get(), projectName)) {
            LOG.debug("User {} has no owner permission to project: {}",
                    userProvider.get().getUserName(),
                    projectName.get()
            );
            resource.setErrorCode(1);
            return resource;
        }
        // Forum rights are checked only when there is an input to apply.
        if (checkForumPermissions && input != null &&
            !forumAccess.canModify(resource.getProjectName(), input.transportId)) {
            //give caller some feedback
            List<NotificationConfig> invalidForum = new ArrayList<>(1);
            // The refused entry is echoed back so the client can tell which transport was
            // rejected.
            invalidForum.add(Functions.TO_NOTIFY_CONFIG.apply(getNewConfig(input)));
            resource.setNotifications(Collections.unmodifiableList(invalidForum));
            resource.setErrorCode(2);
            return resource;
        }
        // Reached only after the ownership check has passed for this user.
        IdentifiedUser user = (IdentifiedUser) userProvider.get();
        Optional<Collection<TeamForgeNotifyConfig.Config>> newConfig =
                performModification(input, user, projectName, "Update notification configuration",
                        action);

        if(!newConfig.isPresent()) {
            resource.setErrorCode(3);
            return resource;
        }

        // One ToNotficationConfig is created per request, so the forum list is fetched once and
        // reused for every entry.
        List<NotificationConfig> notifications =
                newConfig.get().stream()
                         .map(toNotificationConfigFactory.create(resource.getProjectName()))
                         .collect(Collectors.toList());
        resource.setNotifications(notifications);
        return resource;
    }

    /**
     * Permission checking should be done by caller
     */
    private Optional<Collection<TeamForgeNotifyConfig.Config>> performModification(Input input,
                                                                                   IdentifiedUser user,
                                                                                   Project.NameKey
                                                                                           projectName,
                                                                                   String
                                                                                           commitMsg,
                                                                                   ModifyAction action) {
        // A fresh update is built on each call from the project's current meta refs. The action
        // therefore always starts from the stored state.
        RefsMetaProvider.RefsMeta refsMeta = refsMetaFactory.create(projectName);
        TeamForgeRepoConfigUpdate update = refsMeta.teamforge().repoConfigUpdate();
        update.setAuthor(user);
        update.setMessage(commitMsg);

        TeamForgeNotifyConfig metaData = update.getTfRepoConfig().getNotifyMetaData();
        TeamForgeNotifyConfig.Config config = getNewConfig(input);
        Collection<TeamForgeNotifyConfig.Config> newConfig =
                action.doAction(metaData.getConfiguration(), config);

        // Null input means read-only. The action's result is returned but not persisted, and the
        // cache is left as it is.
        if (input != null) {
            TeamForgeConfig teamForgeMeta = refsMeta.teamforge().config();
            try {
                saveConfiguration(projectName, update, teamForgeMeta, newConfig);
            } catch (IllegalStateException e) {
                return Optional.absent();
            }
        }
        return Optional.of(newConfig);
    }

    private void saveConfiguration(Project.NameKey projectName, TeamForgeRepoConfigUpdate update,
                                   TeamForgeConfig teamForgeMeta,
                                   Collection<TeamForgeNotifyConfig.Config> newConfig) {
        // The new collection replaces the notify metadata on the update before the save commits
        // it.
        update.getTfRepoConfig().setNotificationMetaData(
                new TeamForgeNotifyConfig(newConfig));
        // The cache is dropped before saving. If the save fails, the error is logged and rethrown
        // unchecked, so the caller receives no config.
        configCache.invalidate(projectName);
        try {
            configSaver.save(update, teamForgeMeta, projectCache.get(projectName).getProject());
        } catch (IOException e) {
            logError(projectName, e);
            throw new IllegalStateException(e);
        } catch (RepositoryConfigSaver.LockFailureException e) {
            logError(projectName, e);
            throw new IllegalStateException(e);
        }
    }

    private void logError(Project.NameKey projectName, Exception e) {
        String msg = String.format("Notification configuration failed for project %s",
                projectName.get());
        LOG.error(msg, e);
    }

    private TeamForgeNotifyConfig.Config getNewConfig(Input input) {
        // Either a missing body or a missing transport id gives null, and both the action and
        // TO_NOTIFY_CONFIG accept null.
        if (input == null || input.transportId == null) {
            return null;
        }
        TeamForgeNotifyConfig.Config config = new TeamForgeNotifyConfig.Config(input.transportId);
        config.setHistoryProtection(input.historyProtection);
        config.setRefUpdates(input.refUpdates);
        config.setProjectConfig(input.projectConfig);
        return config;
    }

    /**
     * A project with no control (state not cached) is treated as not owned.
     */
    private boolean hasOwnerRights(CurrentUser user, Project.NameKey projectName) {
        ProjectControl pctl = getProjectControl(user, projectName);
        if (pctl != null) {
            return pctl.isOwner();
        }
        return false;
    }

    private ProjectControl getProjectControl(CurrentUser user, Project.NameKey projectName) {
        // This returns null rather than throwing when the project is not in the cache, and the
        // caller then denies access.
        ProjectState state = projectCache.get(projectName);
        if (state == null) {
            LOG.info("Cannot get state for project: {}", projectName.get());
            return null;
        }
        final ProjectControl pctl = state.controlFor(user);
        return pctl;
    }
}
