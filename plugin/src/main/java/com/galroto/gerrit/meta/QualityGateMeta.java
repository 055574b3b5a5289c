/*
 * Mutable holder for the rules.pl text, filled on load and read on save by QualityGateMetaConfig.
 */
package com.galroto.gerrit.meta;

/**
 * The project's quality gate: the text of rules.pl on refs/meta/config.
 */
public class QualityGateMeta {
  private String qualityGate;

  public String getQualityGate() {
    return qualityGate;
  }

  public void setQualityGate(String qualityGate) {
    this.qualityGate = qualityGate;
  }
}
