/*
 * Keeps a per-project cache of TeamForge repo-category mappings and, before that cache exists,
 * moves the mappings into the managed project's meta config. The constructor runs Migrator.migrate
 * first, so every later cache load through Loader and MappingLoader reads mappings already stored
 * in the ref. Migration seeds the ref from an XML file on disk, writing that file from a classpath
 * resource if it is absent. It then appends the pull_request category from another resource when
 * the stored mappings lack it. Failures that block startup go to GerritKiller with a message and a
 * numeric code, while failed writes to the ref are only logged.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.AccessRightReader;
import com.galroto.gerrit.FilePaths;
import com.galroto.gerrit.GerritKiller;
import com.galroto.gerrit.TeamForgeSyncModule;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.galroto.gerrit.common.TeamForgeGerritMappingLoader;
import com.galroto.gerrit.converters.TeamForgeRepoCategory;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfigUpdate;
import com.galroto.gerrit.workers.RepositoryConfigSaver;
import com.galroto.gerrit.workers.TeamForgeManagedProjectsProvider;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.client.Project.NameKey;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for team forge gerrit mapping
 */
@Singleton
public class TeamForgeGerritMappingProvider {

    /**
     * Key that Migrator.migrate looks for in the loaded map; when it is absent, the category XML
     * from the bundled resource is appended to the stored mappings.
     */
    public static final String PULL_REQUEST_CATEGORY = "pull_request";
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGerritMappingProvider.class);
    /**
     * No expiry or size bound is set, so an entry stays until invalidate is called for its project
     * key.
     */
    private final LoadingCache<NameKey, Map<String, TeamForgeRepoCategory>> cache;

    @Inject
    public TeamForgeGerritMappingProvider(final Loader loader, final Migrator migrator) {
        // Migration runs inside the singleton's constructor before the cache is built, so it
        // happens once when this object is created, and no lookup can reach a ref that has not
        // been migrated.
        migrator.migrate();
        cache = CacheBuilder.newBuilder().build(loader);
    }

    public Map<String, TeamForgeRepoCategory> get(NameKey mappingProject) {
        // On a miss getUnchecked loads through Loader; a checked exception from the load is
        // rethrown wrapped in Guava's UncheckedExecutionException.
        return cache.getUnchecked(mappingProject);
    }

    /**
     * Must be called after the mappings ref changes; without it, get keeps returning the map
     * loaded earlier, because entries never expire on their own.
     */
    public void invalidate(NameKey mappingProject) {
        LOG.debug("Invalidating TeamForge access right mappings in project: {}", mappingProject.get());
        cache.invalidate(mappingProject);
    }

    /**
     * Supplies the conversion hook that the shared TeamForgeGerritMappingLoader uses to turn
     * RepoCategory entries into the TeamForgeRepoCategory values held in this provider's maps.
     */
    @Singleton
    static class MappingLoader extends TeamForgeGerritMappingLoader<TeamForgeRepoCategory> {
        @Inject
        MappingLoader(AccessRightReader accessRightReader, Provider<RefsMetaProvider> refsMetaProvider) {
            super(accessRightReader, refsMetaProvider);
        }

        @Override
        protected TeamForgeRepoCategory apply(RepoCategory category) {
            return new TeamForgeRepoCategory(category);
        }
    }

    /**
     * Adapter that lets the Guava cache fill misses from MappingLoader.
     */
    @Singleton
    static class Loader extends CacheLoader<NameKey, Map<String, TeamForgeRepoCategory>> {
        private final MappingLoader mappingLoader;

        @Inject
        Loader(MappingLoader mappingLoader) {
            this.mappingLoader = mappingLoader;
        }

        @Override
        public Map<String, TeamForgeRepoCategory> load(NameKey mappingProject) throws Exception {
            // Cache loads pass true as the second argument, while Migrator passes false for its
            // own reads.
            return mappingLoader.load(mappingProject, true);
        }
    }

    /**
     * Ensures the managed project holds a non-empty mapping that includes a pull_request category
     * before the cache is used.
     */
    @Singleton
    static final class Migrator {
        private static final String UTF8 = StandardCharsets.UTF_8.name();
        private final MappingLoader loader;
        private final FilePaths filePaths;
        private final GerritKiller gerritKiller;
        private final RefsMetaProvider refsMetaProvider;
        private final RepositoryConfigSaver repoConfigSaver;
        private final TeamForgeManagedProjectsProvider managedProjectProvider;


        @Inject
        Migrator(MappingLoader loader,
                 FilePaths filePaths,
                 GerritKiller gerritKiller,
                 RefsMetaProvider refsMetaProvider,
                 RepositoryConfigSaver repoConfigSaver,
                 TeamForgeManagedProjectsProvider managedProjectProvider) {
            this.loader = loader;
            this.filePaths = filePaths;
            this.gerritKiller = gerritKiller;
            this.refsMetaProvider = refsMetaProvider;
            this.repoConfigSaver = repoConfigSaver;
            this.managedProjectProvider = managedProjectProvider;
        }

        /**
         * Order matters: read the ref, fall back to the disk file only when the ref is empty, then
         * read again, so a successful import is seen by the checks below.
         */
        void migrate() {
            final ProjectState projectState = managedProjectProvider.get();
            final NameKey managedProjNameKey = projectState.getProject().getNameKey();
            Map<String, TeamForgeRepoCategory> teamForgeGerritMapping = loader.load(managedProjNameKey, false);
            if (teamForgeGerritMapping.isEmpty()) {
                LOG.info("No mappings found in {}. Attempt to load mappings from file.", managedProjNameKey.get());
                migrateTeamForgeGerritMappingsFromFile(managedProjNameKey);
                teamForgeGerritMapping = loader.load(managedProjNameKey, false);
            }

            // The map can still be empty after the file import, for example when
            // updateRefsMetaMappings only logged a save failure; code 10 reports this case.
            if (teamForgeGerritMapping.isEmpty()) {
                String msg = "Mappings are empty.";
                LOG.error(msg);
                gerritKiller.execute(msg, 10);
            }

            // This check runs on whichever map was loaded, including one just imported from file,
            // so a file without this category gets it in the same start.
            if (!teamForgeGerritMapping.containsKey(PULL_REQUEST_CATEGORY)) {
                LOG.info("No pull_request repo category found in mappings file. Updating.");
                addMissingPullRequestCategory(managedProjNameKey);
            }
        }

        /**
         * Reads the category XML from a classpath resource, appends it to the mappings text
         * currently in the meta config, and writes the result back.
         */
        private void addMissingPullRequestCategory(NameKey managedProjNameKey) {
            final String fileName = filePaths.pullRequestCategoryFileName();
            final InputStream is = TeamForgeSyncModule.class.getResourceAsStream(fileName);
            String pullRequestCategory = null;
            try (final Scanner scanner = new Scanner(is, UTF8)) {
                // The "\\Z" delimiter makes next() return the whole resource as one token, up to
                // the end of input apart from a final line terminator.
                pullRequestCategory = scanner.useDelimiter("\\Z").next();
            }
            // Code 8 reports a blank resource, and code 9 below reports XML that dom4j cannot
            // parse.
            if (Strings.isNullOrEmpty(pullRequestCategory)) {
                String msg = String.format("Pull request category not found in resource file '%s' ",
                        filePaths.pullRequestCategoryFileName());
                LOG.error(msg);
                gerritKiller.execute(String.format("Unable to load pull_request repo category from '%s'", fileName), 8);
            }

            // The raw XML string is read again from the meta config rather than rebuilt from the
            // loaded map, so the existing categories are kept exactly as stored.
            final String mappings = loader.getTeamForgeGerritMappingsFromMetaConfig(managedProjNameKey);
            try {
                String updatedMappings = addCategory(mappings, pullRequestCategory);
                updateRefsMetaMappings(updatedMappings, managedProjNameKey);
            } catch (DocumentException e) {
                String msg = "Unable to add pull_request repo category to the mappings";
                LOG.error(msg, e);
                gerritKiller.execute(msg, 9);
            }
        }

        /**
         * Example: mappings "<m><c/></m>" and category "<p/>" give "<m><c/><p/></m>", because the
         * category's root becomes the last child of the mappings root; a parse error in either
         * string surfaces as DocumentException.
         */
        private String addCategory(String mappingsStr, String category)
                throws DocumentException {
            final Document mappingsDocument = DocumentHelper.parseText(mappingsStr);
            final Document categoryDoc = DocumentHelper.parseText(category);
            mappingsDocument.getRootElement().add(categoryDoc.getRootElement());
            return mappingsDocument.asXML();
        }

        /**
         * Imports the default XML file into the ref, then renames the file to the migrated path,
         * so the renamed file records that an import has already run.
         */
        private void migrateTeamForgeGerritMappingsFromFile(NameKey managedProjNameKey) {
            final File migratedFile = new File(filePaths.migratedXmlMappingsFilePath());
            // A migrated file means an import already happened, yet the ref has no categories
            // again; this is reported as a server configuration error with code 8.
            if (migratedFile.exists()) {
                String msg = String.format(
                        "Server configuration error: '%s' file exists but repo categories not available in %s",
                        migratedFile.getName(), TeamForgeGerritMappingLoader.MAPPINGS_REF);
                gerritKiller.execute(msg, 8);
            }
            final File file = new File(filePaths.defaultXmlMappingFilePath());
            // When no file exists, the bundled default resource is first copied to disk, so the
            // read below handles both cases the same way.
            if (!file.exists()) {
                if (!xmlWriter(file)) {
                    gerritKiller.execute(String.format("Unable to generate mappings file at location %s", file.getPath()), 8);
                }
            }

            final String fileName = filePaths.defaultXmlMappingFileName();
            LOG.info(String.format("%s mappings file found - loading repo categories", fileName));
            try (final Scanner scanner = new Scanner(file, UTF8)) {
                // Reads the whole file as one string, in the same way as the pull_request
                // resource.
                String gerritTeamForgeMappings = scanner.useDelimiter("\\Z").next();
                updateRefsMetaMappings(gerritTeamForgeMappings, managedProjNameKey);
            } catch (FileNotFoundException e) {
                String msg = String.format("File '%s' not found", fileName);
                LOG.error(msg, e);
                gerritKiller.execute(String.format("Unable to load '%s'", fileName), 8);
            }

            // The rename runs even when the save only logged an error; a failed rename is only
            // logged and leaves the file at its default path.
            if (!file.renameTo(migratedFile)) {
                LOG.error("Failed to rename the TeamForgeMappigsFile: '{}' to '{}'", file.getName(), migratedFile.getName());
            }
        }

        /**
         * Writes the XML string into the project's mapping meta config and commits it through
         * RepositoryConfigSaver with event emission off. IO, config and lock failures are logged
         * and not rethrown, so callers learn of a failed save only when a later load returns no
         * mappings.
         */
        private void updateRefsMetaMappings(final String xmlGerritTeamForgeMappings,
                                            NameKey managedProjNameKey) {
            try {
                RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get(managedProjNameKey.get());
                refsMeta.config().teamForgeGerritMappingMeta().setXmlMappingsString(xmlGerritTeamForgeMappings);
                TeamForgeGerritMappingMetaConfigUpdate metaDataUpdate = refsMeta.config().teamForgeGerritMappingMetaConfigUpdate();
                metaDataUpdate.setEmitEvent(false);
                VersionedMetaData versionedMetaData = refsMeta.config().teamForgeGerritMappingMetaConfig();
                Project project = refsMeta.config().projectConfig().getProject();
                repoConfigSaver.save(metaDataUpdate, versionedMetaData, project);
            } catch (IOException | ConfigInvalidException e) {
                String msg = String.format("Unable to access %s for %s while updating mappings",
                        TeamForgeGerritMappingLoader.MAPPINGS_REF, managedProjNameKey.get());
                LOG.error(msg, e);
            } catch (RepositoryConfigSaver.LockFailureException e) {
                String msg = String.format("Lock failure while updating mappings %s for %s",
                        TeamForgeGerritMappingLoader.MAPPINGS_REF, managedProjNameKey.get());
                LOG.error(msg, e);
            }
        }

        /**
         * Copies the bundled default mappings resource byte for byte into the file and reports
         * whether that worked. On an IOException the partly written file is deleted, so the exists
         * check on the next start regenerates it instead of reading a truncated copy.
         */
        private boolean xmlWriter(final File file) {
            try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(IOUtils.toByteArray(TeamForgeSyncModule.class.
                        getResourceAsStream(filePaths.defaultXmlMappingFileName())));
                fileOutputStream.flush();
                fileOutputStream.close();
                String msg = String.format("Generated mappings file at location %s", file.getPath());
                LOG.info(msg);
                return true;
            } catch (IOException e) {
                String msg = String.format("Exception while generatig mappings file at location %s",
                        file.getPath());
                LOG.error(msg, e);
                if (!file.delete()) {
                    LOG.error("Failed to delete file {}", file.getPath());
                }
                return false;
            }
        }
    }
}
