/*
 * Reads the lfs.config file from the refs/meta/config branch of the All-Projects repository during
 * site init. It exposes the file both as a raw Config and as one LfsProjectConfigSection per lfs
 * subsection. Callers must call load() first, because only onLoad fills projectConfig, and onSave
 * refuses to write anything back.
 */
package com.galroto.gerrit.lfs;

import com.google.gerrit.pgm.init.api.AllProjectsNameOnInitProvider;
import com.google.gerrit.pgm.init.api.InitFlags;
import com.google.gerrit.pgm.init.api.VersionedMetaDataOnInit;
import com.google.gerrit.server.config.SitePaths;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

public class LfsProjectsConfigOnInit extends VersionedMetaDataOnInit {

    private Config projectConfig;

    @Inject
    LfsProjectsConfigOnInit(AllProjectsNameOnInitProvider allProjects, SitePaths site, InitFlags flags) {
        super(flags , site, allProjects.get(), "refs/meta/config");
    }

    /**
     * Builds a new map keyed by subsection name, so a [lfs "foo"] section yields the key foo. With
     * no subsections it returns an immutable empty map, so callers must not add to the result.
     */
    public Map<String, LfsProjectConfigSection> getConfigSections() {
        Set<String> namespaces = projectConfig.getSubsections("lfs");
        if (!namespaces.isEmpty()) {
            Map<String, LfsProjectConfigSection> result = new HashMap<>(namespaces.size());
            for (String n : namespaces) {
                result.put(n, new LfsProjectConfigSection(projectConfig, n));
            }
            return result;
        }
        return Collections.emptyMap();
    }

    @Override
    public LfsProjectsConfigOnInit load() throws IOException, ConfigInvalidException {
        // Returning this lets a caller chain load().getConfigSections().
        super.load();
        return this;
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        projectConfig = readConfig("lfs.config");
    }

    public Config getConfig() {
        return projectConfig;
    }

    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
        // Saving is disabled during init; nothing is written.
        return false;
    }
}
