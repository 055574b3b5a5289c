/*
 * read builds the config around the update's own TeamForgeGerritMappingMeta and loads it, so the
 * file text appears in that holder. Whatever the caller leaves in the holder is what a later
 * commit saves under MAPPINGS_FILE.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;

/**
 * TeamForgeGerritMappings.xml on refs/meta/config. Loading writes the file text into the
 * TeamForgeGerritMappingMeta of the update, and saving writes that text back.
 */
public class TeamForgeGerritMappingMetaConfig extends VersionedMetaData {
  static final String MAPPINGS_FILE = "TeamForgeGerritMappings.xml";

  public static TeamForgeGerritMappingMetaConfig read(TeamForgeGerritMappingMetaConfigUpdate update)
      throws IOException, ConfigInvalidException {
    TeamForgeGerritMappingMetaConfig r = new TeamForgeGerritMappingMetaConfig(update.getXmlMapping());
    r.load(update);
    return r;
  }

  private final TeamForgeGerritMappingMeta mapping;

  private TeamForgeGerritMappingMetaConfig(TeamForgeGerritMappingMeta mapping) {
    this.mapping = mapping;
  }

  @Override
  protected String getRefName() {
    return RefNames.REFS_CONFIG;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    // Replaces any text already in the holder with the file content.
    mapping.setXmlMappingsString(readUTF8(MAPPINGS_FILE));
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // A message already set on the update, for example by
    // TeamForgeGerritMappingMetaConfigUpdateProvider, is kept; this default applies only when the
    // message is null or empty.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Updated repo category mappings");
    }
    // An empty text removes the file.
    saveUTF8(MAPPINGS_FILE, Strings.emptyToNull(mapping.getXmlMappingsString()));
    return true;
  }
}
