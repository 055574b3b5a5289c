/*
 * Converts a dashboard's title, description, optional foreach and per-section queries between a
 * JGit Config and an object. read returns absent when title and description are both null or
 * empty. Otherwise it takes the top-level dashboard keys and builds one Section per subsection of
 * section. write reverses this, clearing every existing section subsection before writing the held
 * ones, so the config ends up matching the object. The constructor does not set sections, so
 * setSections (or read) must run before write.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jgit.lib.Config;

/**
 * Reads and writes the properties of a dashboard (title, description,
 * foreach and the queries of its sections) from and to a config.
 */
public class DashboardPropertiesConfig {
  private static final String DASHBOARD = "dashboard";
  private static final String SECTION = "section";

  private static final String PROPERTY_TITLE = "title";
  private static final String PROPERTY_DESCRIPTION = "description";
  private static final String PROPERTY_FOREACH = "foreach";
  private static final String PROPERTY_QUERY = "query";

  /**
   * Identity is the id alone: equals and hashCode ignore query, so an ImmutableSet keeps the first
   * Section added for a given id.
   */
  static class Section {
    private final String id;
    private final String query;

    Section(String id, String query) {
      // id must be non-null because it names the config subsection and drives hashCode; query may
      // be null.
      this.id = Preconditions.checkNotNull(id);
      this.query = query;
    }

    public String getId() {
      return id;
    }

    public String getQuery() {
      return query;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof Section && Objects.equals(id, ((Section) obj).id);
    }
  }

  private final String title, description, foreach;
  private Collection<Section> sections;

  public static Optional<DashboardPropertiesConfig> read(Config dashboardConfig) {
    String title = dashboardConfig.getString(DASHBOARD,
        null, PROPERTY_TITLE);
    String description = dashboardConfig.getString(DASHBOARD,
        null, PROPERTY_DESCRIPTION);
    // foreach alone does not make a dashboard present; for example, an empty title and a missing
    // description give absent.
    if (Strings.isNullOrEmpty(title) && Strings.isNullOrEmpty(description)) {
      return Optional.absent();
    }
    String foreach = dashboardConfig.getString(DASHBOARD,
        null, PROPERTY_FOREACH);

    DashboardPropertiesConfig dashboardMeta =
        new DashboardPropertiesConfig(title, description, foreach);

    Set<String> sections = dashboardConfig.getSubsections(SECTION);
    ImmutableSet.Builder<Section> metaSections = ImmutableSet.builder();
    for (String section : sections) {
      metaSections.add(new Section(
          section,
          dashboardConfig.getString(SECTION, section, PROPERTY_QUERY)));
    }
    dashboardMeta.setSections(metaSections.build());
    return Optional.of(dashboardMeta);
  }

  /**
   * Builds a query term from a project id; for example, foo gives visibleto:foo.
   */
  protected static String visibleTo(String projId) {
    return String.format("visibleto:%s", projId);
  }

  public DashboardPropertiesConfig(String title, String description, String foreach) {
    this.title = title;
    this.description = description;
    this.foreach = foreach;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getForeach() {
    return foreach;
  }

  public Collection<Section> getSections() {
    return sections;
  }

  public void setSections(Collection<Section> sections) {
    this.sections = sections;
  }

  public void write(Config dashboardConfig) {
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_TITLE, title);
    dashboardConfig.setString(DASHBOARD, null, PROPERTY_DESCRIPTION,
        description);
    // An empty or null foreach removes the key rather than writing a blank value.
    if (Strings.isNullOrEmpty(foreach)) {
      dashboardConfig.unset(DASHBOARD, null, PROPERTY_FOREACH);
    } else {
      dashboardConfig.setString(DASHBOARD, null, PROPERTY_FOREACH, foreach);
    }
    // Without this clearing, sections dropped from the held collection would stay in the config.
    for (String subSection : dashboardConfig.getSubsections(SECTION)) {
      dashboardConfig.unsetSection(SECTION, subSection);
    }
    for (Section section : sections) {
      String sectionId = section.getId();
      dashboardConfig.setString(SECTION, sectionId, PROPERTY_QUERY,
          section.getQuery());
    }
  }
}
