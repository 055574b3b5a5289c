/*
 * Converts between stored notification settings (TeamForgeNotifyConfig.Config) and the
 * NotificationConfig objects the REST layer returns. ToNotficationConfig is created per project
 * through an assisted-inject factory. It fetches the project's forum list once, when it is
 * constructed. For each config it maps, it swaps the default title for the forum title when a
 * forum with that id exists and is viewable. The two static functions map directly in either
 * direction, with no lookup, and return null for null input.
 */
package com.galroto.gerrit.rest;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.transports.forum.TeamForgeForumAccess;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.function.Function;

public class Functions {
    private Functions() {
    }

    public static class ToNotficationConfig implements
            Function<TeamForgeNotifyConfig.Config, NotificationConfig> {

        /**
         * Absent when the project has no repository data; otherwise whatever payload the forum
         * list call yields, which can itself be absent.
         */
        private final Optional<Forum2SoapList> forums;
        private final TeamForgeForumAccess forumAccess;

        public interface Factory {
            ToNotficationConfig create(String projectName);
        }

        @Inject
        ToNotficationConfig(DiscussionSoap discuss,
                TeamForgeForumAccess forumAccess,
                TeamForgeRepositoryData repoDataProvider,
                @Assisted String projectName) {
            this.forumAccess = forumAccess;
            Optional<TeamForgeRepositoryData.RepositoryData> repoData =
                    repoDataProvider.get(projectName);
            // The SOAP call runs once, here in the constructor, so one instance mapped over a
            // whole list queries the forum list only once.
            if (repoData.isPresent()) {
                forums = discuss.getForumList2(repoData.get().projectId).payload();
            } else {
                forums = Optional.absent();
            }
        }

        @Override
        public NotificationConfig apply(TeamForgeNotifyConfig.Config input) {
            NotificationConfig config = new NotificationConfig(input.getId(),
                    input.isRefUpdates(), input.isHistoryProtection(),
                    input.isProjectConfig()
            );
            // The title stays the transport id when the id is null or empty, when no forum list
            // was loaded, or when no row has exactly that id.
            if (!Strings.isNullOrEmpty(input.getId()) && forums.isPresent()) {
                java.util.Optional<Forum2SoapRow> forumNameOpt =
                        Arrays.stream(forums.get()
                                            .getDataRows())
                              .filter(row -> row.getId().equals(input.getId()))
                              .findAny();
                if (forumNameOpt.isPresent()) {
                    Forum2SoapRow forum = forumNameOpt.get();
                    // Visibility is checked against the forum row's own project id. A forum that
                    // matches but is not viewable keeps the id as its title, so the forum name
                    // does not leak.
                    if (forumAccess.canViewById(forum.getProjectId(), forum.getId())) {
                        config.title = forum.getTitle();
                    }
                }
            }
            return config;
        }
    }

    public static final Function<TeamForgeNotifyConfig.Config,
            NotificationConfig> TO_NOTIFY_CONFIG =
            new Function<TeamForgeNotifyConfig.Config, NotificationConfig>() {
                @Override
                public NotificationConfig apply(TeamForgeNotifyConfig.Config input) {
                    // Null maps to null, so a stream or list holding nulls still converts without
                    // failing.
                    if (input == null) {
                        return null;
                    }
                    return new NotificationConfig(input.getId(),
                            input.isRefUpdates(), input.isHistoryProtection(),
                            input.isProjectConfig()
                    );
                }
            };

    static final Function<NotificationConfig,
            TeamForgeNotifyConfig.Config> TO_NOTIFY_META_DATA =
            new Function<NotificationConfig, TeamForgeNotifyConfig.Config>() {
                @Override
                public TeamForgeNotifyConfig.Config apply(NotificationConfig input) {
                    if (input == null) {
                        return null;
                    }
                    // Only the id and the three flags are copied back. The display title is never
                    // written into the stored config.
                    TeamForgeNotifyConfig.Config config = new TeamForgeNotifyConfig.Config(input
                            .transportId);
                    config.setRefUpdates(input.refUpdates);
                    config.setHistoryProtection(input.historyProtection);
                    config.setProjectConfig(input.projectConfig);
                    return config;
                }

            };
}
