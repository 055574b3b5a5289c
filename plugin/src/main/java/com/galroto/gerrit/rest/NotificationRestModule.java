/*
 * Registers four project views for notification settings. Each view only forwards the project
 * resource, plus the input or query, to NotificationConfigControl and returns its result
 * unchanged. ListNotifications, UpdateNotification and DeleteNotification are singletons holding
 * only the control. SuggestNotifications is not a singleton, because it keeps a per-request query
 * option.
 */
package com.galroto.gerrit.rest;

import static com.google.gerrit.server.project.ProjectResource.PROJECT_KIND;

import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.google.common.collect.Lists;
import com.google.gerrit.extensions.restapi.RestApiModule;
import com.google.gerrit.extensions.restapi.RestModifyView;
import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.kohsuke.args4j.Option;

/**
 * The notification configuration of a project, under
 * /projects/&lt;project&gt;/&lt;plugin&gt;~...: GET and PUT "notifications", POST
 * "delete-notification" and GET "suggest-notifications?q=&lt;prefix&gt;".
 */
public class NotificationRestModule extends RestApiModule {
    @Override
    protected void configure() {
        // Registers the assisted factory interface, so Guice generates its implementation and it
        // can be injected where the functions are built.
        factory(Functions.ToNotficationConfig.Factory.class);
        get(PROJECT_KIND, "notifications").to(ListNotifications.class);
        // The update and the delete below take the same input type,
        // NotificationConfigManager.Input.
        put(PROJECT_KIND, "notifications").to(UpdateNotification.class);
        post(PROJECT_KIND, "delete-notification").to(DeleteNotification.class);
        get(PROJECT_KIND, "suggest-notifications").to(SuggestNotifications.class);
    }

    /**
     * Holds nothing but the control, so one instance serves every request.
     */
    @Singleton
    static class ListNotifications implements RestReadView<ProjectResource> {
        private final NotificationConfigControl control;

        @Inject
        ListNotifications(NotificationConfigControl control) {
            this.control = control;
        }

        @Override
        public Object apply(ProjectResource resource) {
            // fill receives the whole resource, not just the project name.
            return control.fill(resource);
        }
    }

    @Singleton
    static class UpdateNotification
            implements RestModifyView<ProjectResource, NotificationConfigManager.Input> {
        private final NotificationConfigControl control;

        @Inject
        UpdateNotification(NotificationConfigControl control) {
            this.control = control;
        }

        @Override
        public Object apply(ProjectResource resource, NotificationConfigManager.Input input) {
            // Whatever update returns, an error reply included, goes to the client as the response
            // body.
            return control.update(resource, input);
        }
    }

    @Singleton
    static class DeleteNotification
            implements RestModifyView<ProjectResource, NotificationConfigManager.Input> {
        private final NotificationConfigControl control;

        @Inject
        DeleteNotification(NotificationConfigControl control) {
            this.control = control;
        }

        @Override
        public Object apply(ProjectResource resource, NotificationConfigManager.Input input) {
            // Deletion is bound to POST "delete-notification" and takes the same input as the
            // update.
            return control.delete(resource, input);
        }
    }

    /**
     * Not a singleton: Gerrit sets the query option on the view instance for each request, so a
     * shared instance would mix the queries of concurrent requests.
     */
    static class SuggestNotifications implements RestReadView<ProjectResource> {
        private final NotificationConfigControl control;

        /**
         * Filled from "--query" or "-q" in the request; without either it stays the empty prefix.
         */
        @Option(name = "--query", aliases = {"-q"}, metaVar = "PREFIX")
        private String query = "";

        @Inject
        SuggestNotifications(NotificationConfigControl control) {
            this.control = control;
        }

        @Override
        public List<NotificationTransportNameSuggester.Suggestion> apply(
                ProjectResource resource) {
            // The suggestions are copied into a new list to match the declared List return type.
            return Lists.newArrayList(control.suggest(resource, query));
        }
    }
}
