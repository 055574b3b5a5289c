/*
 * Passes REST operations on a project's notification settings to NotificationConfigManager and
 * collects transport name suggestions from the registered suggesters. Listing, updating and
 * deleting all return what the manager gives back. That is a NotificationConfigResource carrying
 * either the resulting configs or an error code.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Collectors;

@Singleton
public class NotificationConfigControl {

    private final NotificationConfigManager notificationConfigManager;
    private final DynamicSet<NotificationTransportNameSuggester> suggesters;

    @Inject
    NotificationConfigControl(NotificationConfigManager notificationConfigManager,
            DynamicSet<NotificationTransportNameSuggester> suggesters) {
        this.suggesters = suggesters;
        this.notificationConfigManager = notificationConfigManager;
    }

    /**
     * Only wraps the raw id string in a resource. Nothing is looked up or validated here.
     */
    public NotificationConfigResource parse(IdString projectId) {
        return new NotificationConfigResource(projectId.get());
    }

    public Object fill(ProjectResource resource) {
        return notificationConfigManager.list(resource);
    }

    /**
     * Each suggester's results are joined in the set's iteration order. With no suggesters
     * registered, the result is an empty iterable.
     */
    public Iterable<NotificationTransportNameSuggester.Suggestion> suggest(
            ProjectResource resource, String query) {
        return Iterables.concat(Streams.stream(suggesters)
                                          .map(s -> s.suggest(resource.getName(), query))
                                          .collect(Collectors.toList()));
    }

    /**
     * Goes through the public manager modify, so the forum modify permission for the input
     * transport is checked as well as project ownership.
     */
    public Object update(ProjectResource resource, NotificationConfigManager.Input input) {
        return notificationConfigManager.modify(resource, input, new NotificationConfigManager
                .ModifyAction() {

            @Override
            public Collection<TeamForgeNotifyConfig.Config> doAction(Collection<TeamForgeNotifyConfig.Config> config,
                                                                     TeamForgeNotifyConfig.Config input) {
                HashSet<TeamForgeNotifyConfig.Config> mutated = Sets.newHashSet(config);
                // A HashSet's add does not replace an element that is already equal. Removing
                // first lets the incoming flags overwrite a stored entry that equals the input,
                // instead of being dropped.
                mutated.remove(input);
                mutated.add(input);
                return mutated;
            }
        });
    }

    /**
     * The manager's remove turns the forum permission check off, so deletion needs only project
     * ownership.
     */
    public Object delete(ProjectResource resource, NotificationConfigManager.Input input) {
        return notificationConfigManager.remove(resource, input);
    }
}
