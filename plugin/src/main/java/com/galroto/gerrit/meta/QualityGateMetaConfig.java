/*
 * Keeps rules.pl in step with a QualityGateMeta holder. read builds the config around the update's
 * own holder and loads it, so the loaded text is visible through the update. A caller who then
 * changes that holder changes what a later commit writes.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;

/**
 * The quality gate as the project's rules.pl on refs/meta/config, the file Gerrit's rules engine
 * consults. Loading writes the text into the QualityGateMeta of the update, and saving writes it
 * back; a null or empty quality gate removes rules.pl.
 */
public class QualityGateMetaConfig extends VersionedMetaData {
  static final String RULES_PL = "rules.pl";

  public static QualityGateMetaConfig read(QualityGateMetaConfigUpdate update)
      throws IOException, ConfigInvalidException {
    QualityGateMetaConfig r = new QualityGateMetaConfig(update.getQualityGate());
    r.load(update);
    return r;
  }

  private final QualityGateMeta qualityGate;

  private QualityGateMetaConfig(QualityGateMeta qualityGate) {
    this.qualityGate = qualityGate;
  }

  @Override
  protected String getRefName() {
    return RefNames.REFS_CONFIG;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    // Overwrites whatever text the holder had with the file content.
    qualityGate.setQualityGate(readUTF8(RULES_PL));
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // A message set on the update, for example by QualityGateMetaConfigUpdateProvider, takes
    // precedence over this default.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Updated quality gates");
    }
    saveUTF8(RULES_PL, Strings.emptyToNull(qualityGate.getQualityGate()));
    return true;
  }
}
