/*
 * Creates a TeamForge linked application for a project at most once per cache lifetime. When the
 * feature is enabled and the cache has no entry for the project, it asks the creator for a new
 * application. Only a returned id marks the project as created and stores that id in the project's
 * meta-data.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.CreateTFProjectLinkedApps;
import com.galroto.gerrit.caches.ProjectLinkedApplicationCache;
import com.galroto.gerrit.meta.TeamForgeProjectMetaDataSaver;
import com.galroto.gerrit.meta.TeamForgeProjectMetaDataWritable;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Creates TeamForge project linked application to prevent the same
 * project to be created more than once.
 * Caches information about created projects, so no request interacts with meta-data
 * branch.
 *
 */
@Singleton
class CachedProjectLinkedApplicationCreator {

    private final ProjectLinkedApplicationCache cache;
    private final ProjectLinkedApplicationCreator creator;
    private final TeamForgeProjectMetaDataSaver metaDataSaver;
    private final boolean isEnabled;

    @Inject
    CachedProjectLinkedApplicationCreator(ProjectLinkedApplicationCache linkedAppCache,
                                          ProjectLinkedApplicationCreator creator,
                                          TeamForgeProjectMetaDataSaver metaDataSaver,
                                          @CreateTFProjectLinkedApps boolean isEnabled) {
        this.cache = linkedAppCache;
        this.creator = creator;
        this.metaDataSaver = metaDataSaver;
        this.isEnabled = isEnabled;
    }

    /**
     * The synchronized method keeps two concurrent calls from both passing the cache check and
     * creating duplicate applications.
     */
    public synchronized void createLinkedApp(String projectId) {
        if (!isEnabled) {
            return;
        }

        if (cache.isCreated(projectId)) {
            return;
        }

        Optional<String> response = creator.createLinkedApp(projectId, "Gerrit", true);
        // An absent response leaves the cache unmarked, so the next call tries again.
        if (response.isPresent()) {
            cache.markCreated(projectId);
            TeamForgeProjectMetaDataWritable metaData = new TeamForgeProjectMetaDataWritable();
            metaData.setProjectLinkedAppId(response.get());
            metaDataSaver.save(projectId, metaData);
        }
    }
}
