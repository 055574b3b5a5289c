/*
 * Returns the bare names of the two mapping files and builds string paths to the mappings file in
 * the site's etc directory. The migrated path is that same path with .migrated appended, for
 * example etc/TeamForgeGerritMappings.xml.migrated.
 */
package com.galroto.gerrit;

import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Names of the repo category mapping files: the bundled resources next to TeamForgeSyncModule and
 * the copy written to the site's etc folder for the one-time import.
 */
@Singleton
public class FilePaths {
    private static final String MAPPINGS_FILE = "TeamForgeGerritMappings.xml";
    private static final String PULL_REQUEST_CATEGORY_FILE = "PullRequestCategory.xml";

    private final SitePaths site;

    @Inject
    FilePaths(SitePaths site) {
        this.site = site;
    }

    public String defaultXmlMappingFileName() {
        return MAPPINGS_FILE;
    }

    public String pullRequestCategoryFileName() {
        return PULL_REQUEST_CATEGORY_FILE;
    }

    public String defaultXmlMappingFilePath() {
        // Only the mappings file gets a site path; the pull request category file is known by its
        // name alone.
        return site.etc_dir.resolve(MAPPINGS_FILE).toString();
    }

    /**
     * The imported file is renamed to this path, which marks the import as done.
     */
    public String migratedXmlMappingsFilePath() {
        return defaultXmlMappingFilePath() + ".migrated";
    }
}
