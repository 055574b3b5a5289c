/*
 * Collects the group references suggested for the project roles of many TeamForge projects. For
 * each project row it asks the suggester, using the project id and a role prefix, and joins all
 * results into one iterable.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.gerrit.workers.TeamForgeProjectRoleForProjectSuggester;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;
import com.google.gerrit.common.data.GroupReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.stream.Collectors;

@Singleton
public class ProjectRowsToGroupReferences {

    private final TeamForgeProjectRoleForProjectSuggester suggester;

    @Inject
    ProjectRowsToGroupReferences(
            TeamForgeProjectRoleForProjectSuggester suggester) {
        this.suggester = suggester;
    }

    /**
     * collect() runs the suggester for every project immediately, in input order. Iterables.concat
     * then flattens the per-project results lazily, so the output follows project order.
     */
    public Iterable<GroupReference> convert(final Iterable<ProjectSoapRow> projects, final String rolePrefix) {
        return Iterables.concat(Streams.stream(projects)
                .map(p -> suggester.suggest(p.getId(), rolePrefix))
                .collect(Collectors.toList()));
    }
}
