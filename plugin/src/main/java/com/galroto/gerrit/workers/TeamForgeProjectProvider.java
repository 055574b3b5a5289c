/*
 * Maps a Gerrit project to the project id it belongs to, as a Guava Function that can be used in
 * transforms. A null project, or a repository the converter cannot resolve, gives
 * Optional.absent(). A parent project gives the part of its name after "TF-Projects/".
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
@SuppressWarnings("javadoc")
public class TeamForgeProjectProvider implements Function<Project, Optional<String>>{

  private final IsParentProject isParentProject;
  private final GerritProjectToRepositoryDataConverter projToRepoConverter;

  @Inject
  TeamForgeProjectProvider(IsParentProject isParentProject,
      GerritProjectToRepositoryDataConverter projToRepoConverter) {
    this.isParentProject = isParentProject;
    this.projToRepoConverter = projToRepoConverter;
  }

  @Override
  public Optional<String> apply(Project project) {
    if (project == null) {
      return Optional.absent();
    }
    if (isParentProject.test(project.getNameKey())) {
      String name = project.getName();
      // For a parent project named TF-Projects/abc the result is Optional.of("abc").
      return Optional.of(name.substring("TF-Projects/".length(), name.length()));
    } else {
      Response<RepositoryData> repoData = projToRepoConverter.convert(project);
      if (!repoData.payload().isPresent()) {
        return Optional.absent();
      }
      // fromNullable turns a payload without a project id into absent, where Optional.of would
      // throw.
      return Optional.fromNullable(repoData.payload().get().getProjectId());
    }
  }
}
