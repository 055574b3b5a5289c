/*
 * Answers, per project id, whether the project already has a linked application pointing at the
 * expected URL, caching the boolean in an in-memory Guava cache with no size or time limit. On a
 * miss the loader lists the project's linked apps over SOAP, prefers the app id stored in the
 * project's metadata, may ask ProjectLinkedAppUpdater to correct that app's URL, and otherwise
 * looks for any app with the expected URL. Whenever it settles on an app id it writes that id back
 * to the metadata, so later loads find it by id. markCreated records true directly, without the
 * loader.
 */
package com.galroto.gerrit.caches;

import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapList;
import com.galroto.ce.soap60.webservices.cemain.LinkedApplicationSoapRow;
import com.galroto.gerrit.meta.TeamForgeProjectMetaData;
import com.galroto.gerrit.meta.TeamForgeProjectMetaDataProvider;
import com.galroto.gerrit.meta.TeamForgeProjectMetaDataSaver;
import com.galroto.gerrit.meta.TeamForgeProjectMetaDataWritable;
import com.galroto.gerrit.providers.ProjectLinkedAppUrlProvider;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.galroto.gerrit.workers.ProjectLinkedAppUpdater;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.function.Predicate;

@Singleton
public class ProjectLinkedApplicationCache {
  private final LoadingCache<String, Boolean> cache;

  @Inject
  ProjectLinkedApplicationCache(Loader loader) {
    this.cache = CacheBuilder.newBuilder().build(loader);
  }

  public Boolean isCreated(String projectId) {
    Boolean isCreated = cache.getUnchecked(projectId);
    // A null value reads as not created.
    return isCreated != null && isCreated;
  }

  public void markCreated(String projectId) {
    cache.put(projectId, true);
  }

  static class Loader extends CacheLoader<String, Boolean> {
    private final UserSoap userSoap;
    private final LinkedAppWithUrlExistPredicate linkedAppWithUrlExistPredicate;
    private final TeamForgeProjectMetaDataProvider metaProvider;
    private final TeamForgeProjectMetaDataSaver metaSaver;
    private final ProjectLinkedAppUpdater linkedAppUpdater;

    @Inject
    public Loader(
        UserSoap userSoap,
        LinkedAppWithUrlExistPredicate linkedAppWithUrlExistPredicate,
        TeamForgeProjectMetaDataProvider metaProvider,
        TeamForgeProjectMetaDataSaver metaSaver,
        ProjectLinkedAppUpdater linkedAppUpdater) {
      this.userSoap = userSoap;
      this.linkedAppWithUrlExistPredicate = linkedAppWithUrlExistPredicate;
      this.metaProvider = metaProvider;
      this.metaSaver = metaSaver;
      this.linkedAppUpdater = linkedAppUpdater;
    }

    @Override
    public Boolean load(String projectId) throws Exception {
      Response<LinkedApplicationSoapList> response = userSoap.listProjectLinkedApps(projectId);
      // When the listing has no payload the result is false, and that false stays in the cache
      // like any loaded value until markCreated replaces it.
      if (!response.payload().isPresent()) return false;
      List<LinkedApplicationSoapRow> projectLinkedApps =
          Lists.newArrayList(response.payload().get().getDataRows());
      Optional<TeamForgeProjectMetaData> meta = metaProvider.get(projectId);
      // The stored-id path is taken only when metadata exists and holds a non-empty linked app id.
      if (meta.isPresent() && !Strings.isNullOrEmpty(meta.get().getProjectLinkedAppId())) {
        java.util.Optional<LinkedApplicationSoapRow> projectLinkedApp =
            projectLinkedApps
                .stream()
                .filter(new LinkedAppIdExistPredicate(meta.get().getProjectLinkedAppId()))
                .findAny();
        if (projectLinkedApp.isPresent()) {
          if (linkedAppWithUrlExistPredicate.test(projectLinkedApp.get())) {
            return true;
          } else {
            // The stored app exists but its URL differs, so the updater is asked to fix it; the
            // result is true only when it returns an id, which is then saved.
            Optional<String> id = linkedAppUpdater.updateUrl(projectId, projectLinkedApp.get());
            if (id.isPresent()) save(projectId, id.get());
            return id.isPresent();
          }
        }
      }
      // Reached when there is no stored id or the stored id is not among the listed apps; any app
      // whose URL equals the expected link is accepted, and its id is saved.
      java.util.Optional<LinkedApplicationSoapRow> projectLinkedApp =
          projectLinkedApps.stream().filter(linkedAppWithUrlExistPredicate).findAny();
      if (projectLinkedApp.isPresent()) {
        save(projectId, projectLinkedApp.get().getId());
      }
      return projectLinkedApp.isPresent();
    }

    private void save(String projectId, final String projectLinkedAppId) {
      // The metadata written holds only the linked app id.
      TeamForgeProjectMetaDataWritable meta = new TeamForgeProjectMetaDataWritable();
      meta.setProjectLinkedAppId(projectLinkedAppId);
      metaSaver.save(projectId, meta);
    }

    static class LinkedAppIdExistPredicate implements Predicate<LinkedApplicationSoapRow> {
      private final String linkedAppId;

      private LinkedAppIdExistPredicate(String linkedAppId) {
        this.linkedAppId = linkedAppId;
      }

      @Override
      public boolean test(LinkedApplicationSoapRow input) {
        // Null rows never match.
        return input != null && linkedAppId.equals(input.getId());
      }
    }

    static class LinkedAppWithUrlExistPredicate implements Predicate<LinkedApplicationSoapRow> {
      private final String projectLinkedAppLink;

      @Inject
      public LinkedAppWithUrlExistPredicate(ProjectLinkedAppUrlProvider projectLinkedAppUrlProvider) {
        // The expected URL is read once, when the predicate is built.
        this.projectLinkedAppLink = projectLinkedAppUrlProvider.get();
      }

      @Override
      public boolean test(LinkedApplicationSoapRow input) {
        return input != null && projectLinkedAppLink.equals(input.getApplicationUrl());
      }
    }
  }
}
