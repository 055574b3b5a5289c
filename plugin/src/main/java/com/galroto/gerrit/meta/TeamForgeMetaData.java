package com.galroto.gerrit.meta;

/**
 * Base type for metadata classes, holding the shared file and section names.
 */
public abstract class TeamForgeMetaData {
  final static String META_DATA = "teamforge-repo.metadata";
  final static String META_SECTION = "metadata";
}
