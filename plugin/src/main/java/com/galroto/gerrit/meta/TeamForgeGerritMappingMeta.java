/*
 * Mutable holder of the mappings XML text, filled on load and written back on save by
 * TeamForgeGerritMappingMetaConfig.
 */
package com.galroto.gerrit.meta;

/**
 * Text of TeamForgeGerritMappings.xml as stored on refs/meta/config of the mapping project.
 */
public class TeamForgeGerritMappingMeta {
  private String xmlMappingsString;

  public String getXmlMappingsString() {
    return xmlMappingsString;
  }

  public void setXmlMappingsString(String xmlMappingsString) {
    this.xmlMappingsString = xmlMappingsString;
  }
}
