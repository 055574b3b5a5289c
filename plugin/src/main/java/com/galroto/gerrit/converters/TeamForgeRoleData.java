package com.galroto.gerrit.converters;

/**
 * Abstracts role and category which both contain an id and a project where they were created.
 */
public interface TeamForgeRoleData {

  /**
   * @return Role or Category ID
   */
  String getId();

  String getTitle();

  /**
   * May be null, as for the site-wide role. getRoleType may be null too.
   */
  String getCreatedInProjectId();

  String getRoleType();

}
