/*
 * Reads one project's stored configuration from several metadata sources and returns them
 * together. Each value is paired with the update handle it was read through, so a caller can
 * change it and save it. get builds a Project.NameKey, then calls getConfig, then getTeamForge.
 * getConfig reads the project config, the TeamForge-Gerrit mapping and the quality gates;
 * getTeamForge reads the TeamForge repo settings. Every read goes through a small injected reader
 * class that wraps a static read, and every handle is opened with one of the fixed commit messages
 * below.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.QualityGateMeta;
import com.galroto.gerrit.meta.QualityGateMetaConfig;
import com.galroto.gerrit.meta.QualityGateMetaConfigUpdate;
import com.galroto.gerrit.meta.QualityGateMetaConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeConfig;
import com.galroto.gerrit.meta.TeamForgeConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMeta;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfig;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfigUpdate;
import com.galroto.gerrit.meta.TeamForgeGerritMappingMetaConfigUpdateProvider;
import com.galroto.gerrit.meta.TeamForgeRepoConfig;
import com.galroto.gerrit.meta.TeamForgeRepoConfigUpdate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;

@Singleton
public class RefsMetaProvider {

  /**
   * Commit messages handed to the update providers, one per metadata source; UPDATE_GROUP_MESSAGE
   * is the one used for the project config handle in getConfig.
   */
  static final String UPDATE_GROUP_MESSAGE = "Updated group configuration from TeamForge";
  static final String UPDATE_TF_META_MESSAGE = "Updated project meta data from TeamForge";
  static final String UPDATE_MAPPINGS_MESSAGE = "Updated repo category mappings";
  static final String UPDATE_QUALITY_GATES = "Updated quality gates";

  private final ReadProjectConfig readProjectConfig;
  private final ReadTeamForgeMeta readTeamForgeMeta;
  private final MetaDataUpdateProvider metaDataUpdateProvider;
  private final TeamForgeConfigUpdateProvider tfMetaDataUpdateProvider;
  private final ReadGerritTeamForgeMapping readGerritTeamForgeMapping;
  private final TeamForgeGerritMappingMetaConfigUpdateProvider
      gerritTeamForgeMappingUpdateProvider;
  private final ReadQualityGateConfig readQualityGateConfig;
  private final QualityGateMetaConfigUpdateProvider qualityGateMetaConfigUpdateProvider;

  /**
   * Wraps the static ProjectConfig.read in an injectable singleton, so RefsMetaProvider reaches it
   * through its constructor; the three reader classes below have the same shape for the other
   * sources.
   */
  @Singleton
  static class ReadProjectConfig {
    ProjectConfig read(MetaDataUpdate metaDataUpdate)
        throws IOException, ConfigInvalidException {
      return ProjectConfig.read(metaDataUpdate);
    }
  }

  @Singleton
  static class ReadTeamForgeMeta {
    TeamForgeConfig read(TeamForgeRepoConfigUpdate update)
        throws IOException, ConfigInvalidException {
      return TeamForgeConfig.read(update);
    }
  }

  @Singleton
  static class ReadGerritTeamForgeMapping {
    TeamForgeGerritMappingMetaConfig read(TeamForgeGerritMappingMetaConfigUpdate update)
        throws IOException, ConfigInvalidException {
      return TeamForgeGerritMappingMetaConfig.read(update);
    }
  }

  @Singleton
  static class ReadQualityGateConfig {
    QualityGateMetaConfig read(QualityGateMetaConfigUpdate update)
        throws IOException, ConfigInvalidException {
      return QualityGateMetaConfig.read(update);
    }
  }

  /**
   * Immutable holder for everything get returns, built only by this provider: its constructor and
   * those of Config and TeamForge are private, and only the enclosing class can reach them.
   */
  public static class RefsMeta {

    private final Config config;
    private final TeamForge teamForge;

    /**
     * Values produced by getConfig. The project config comes with its MetaDataUpdate. The mapping
     * and the quality gates each come as three values: the meta object, the config read from it,
     * and the update that wraps it.
     */
    public static class Config {

      private final ProjectConfig projectConfig;
      private final MetaDataUpdate metaDataUpdate;
      private final TeamForgeGerritMappingMeta teamForgeGerritMappingMeta;
      private final TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig;
      private final TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate;
      private final QualityGateMeta qualityGateMeta;
      private final QualityGateMetaConfig qualityGateMetaConfig;
      private final QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate;

      private Config(ProjectConfig projectConfig,
                     MetaDataUpdate metaDataUpdate,
                     TeamForgeGerritMappingMeta teamForgeGerritMappingMeta,
                     TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig,
                     TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate,
                     QualityGateMeta qualityGateMeta,
                     QualityGateMetaConfig qualityGateMetaConfig,
                     QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate) {
        this.projectConfig = projectConfig;
        this.metaDataUpdate = metaDataUpdate;
        this.teamForgeGerritMappingMeta = teamForgeGerritMappingMeta;
        this.teamForgeGerritMappingMetaConfig = teamForgeGerritMappingMetaConfig;
        this.teamForgeGerritMappingMetaConfigUpdate = teamForgeGerritMappingMetaConfigUpdate;
        this.qualityGateMeta = qualityGateMeta;
        this.qualityGateMetaConfig = qualityGateMetaConfig;
        this.qualityGateMetaConfigUpdate = qualityGateMetaConfigUpdate;
      }

      public ProjectConfig projectConfig() {
        return this.projectConfig;
      }

      public MetaDataUpdate metaDataUpdate() {
        return metaDataUpdate;
      }

      public TeamForgeGerritMappingMeta teamForgeGerritMappingMeta() {
        return teamForgeGerritMappingMeta;
      }

      public TeamForgeGerritMappingMetaConfig teamForgeGerritMappingMetaConfig() {
        return teamForgeGerritMappingMetaConfig;
      }

      public TeamForgeGerritMappingMetaConfigUpdate teamForgeGerritMappingMetaConfigUpdate() {
        return teamForgeGerritMappingMetaConfigUpdate;
      }

      public QualityGateMeta qualityGateMeta() {
        return qualityGateMeta;
      }

      public QualityGateMetaConfig qualityGateMetaConfig() {
        return qualityGateMetaConfig;
      }

      public QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate() {
        return qualityGateMetaConfigUpdate;
      }
    }

    public static class TeamForge {

      private final TeamForgeConfig teamForgeConfig;
      private final TeamForgeRepoConfig teamForgeRepoConfig;
      private final TeamForgeRepoConfigUpdate teamForgeRepoConfigUpdate;

      /**
       * The parameters teamForgeMetaData and teamForgeMetaDataUpdate fill the repoConfig and
       * repoConfigUpdate fields.
       */
      private TeamForge(TeamForgeConfig teamForgeConfig,
                        TeamForgeRepoConfig teamForgeMetaData,
                        TeamForgeRepoConfigUpdate teamForgeMetaDataUpdate) {
        this.teamForgeConfig = teamForgeConfig;
        this.teamForgeRepoConfig = teamForgeMetaData;
        this.teamForgeRepoConfigUpdate = teamForgeMetaDataUpdate;
      }

      public TeamForgeConfig config() {
        return teamForgeConfig;
      }

      public TeamForgeRepoConfig repoConfig() {
        return teamForgeRepoConfig;
      }

      public TeamForgeRepoConfigUpdate repoConfigUpdate() {
        return teamForgeRepoConfigUpdate;
      }
    }

    private RefsMeta(Config config, TeamForge teamForge) {
      this.config = config;
      this.teamForge = teamForge;
    }

    public Config config() {
      return config;
    }

    public TeamForge teamforge() {
      return teamForge;
    }

  }
  /**
   * Guice supplies the four readers and the four update providers; the constructor is
   * package-private, so code outside the package gets the singleton through injection.
   */
  @Inject
  RefsMetaProvider(ReadProjectConfig readProjectConfig,
                   ReadTeamForgeMeta readTeamForgeMeta,
                   ReadGerritTeamForgeMapping readGerritTeamForgeMapping,
                   ReadQualityGateConfig readQualityGateConfig,
                   MetaDataUpdateProvider metaDataUpdateProvider,
                   TeamForgeConfigUpdateProvider tfMetaDataUpdateProvider,
                   TeamForgeGerritMappingMetaConfigUpdateProvider gerritTeamForgeMappingUpdateProvider,
                   QualityGateMetaConfigUpdateProvider qualityGateMetaConfigUpdateProvider) {
    this.readProjectConfig = readProjectConfig;
    this.readTeamForgeMeta = readTeamForgeMeta;
    this.readGerritTeamForgeMapping = readGerritTeamForgeMapping;
    this.readQualityGateConfig = readQualityGateConfig;
    this.metaDataUpdateProvider = metaDataUpdateProvider;
    this.tfMetaDataUpdateProvider = tfMetaDataUpdateProvider;
    this.gerritTeamForgeMappingUpdateProvider = gerritTeamForgeMappingUpdateProvider;
    this.qualityGateMetaConfigUpdateProvider = qualityGateMetaConfigUpdateProvider;
  }

  /**
   * Java evaluates the arguments left to right, so getConfig runs first. If it throws,
   * getTeamForge is never called and no TeamForge repo handle is opened; exceptions from either
   * call propagate unchanged.
   */
  public RefsMetaProvider.RefsMeta get(String projectName)
      throws RepositoryNotFoundException, IOException, ConfigInvalidException {
    Project.NameKey nameKey = new Project.NameKey(projectName);
    return new RefsMeta(getConfig(nameKey), getTeamForge(nameKey));
  }

  /**
   * Each source is handled in the same order: open the update handle for nameKey, then read
   * through it. A failure while opening or reading one source stops before any later source is
   * touched.
   */
  public RefsMeta.Config getConfig(Project.NameKey nameKey)
      throws RepositoryNotFoundException, IOException, ConfigInvalidException {
    MetaDataUpdate metaDataUpdate =
        metaDataUpdateProvider.get(nameKey, UPDATE_GROUP_MESSAGE);
    // The MetaDataUpdate returned in Config is the same handle this ProjectConfig was read
    // through.
    ProjectConfig projectConfig = readProjectConfig.read(metaDataUpdate);

    // A fresh meta object is created first and passed into the update provider; that same instance
    // is stored in Config next to the config read through the update.
    TeamForgeGerritMappingMeta gerritTeamForgeMapping = new TeamForgeGerritMappingMeta();
    TeamForgeGerritMappingMetaConfigUpdate gerritTeamForgeMappingMetaDataUpdate =
        gerritTeamForgeMappingUpdateProvider.get(nameKey,
        gerritTeamForgeMapping, UPDATE_MAPPINGS_MESSAGE);
    TeamForgeGerritMappingMetaConfig gerritTeamForgeMappingMetaData =
        readGerritTeamForgeMapping.read(gerritTeamForgeMappingMetaDataUpdate);

    // Same pattern as the mapping: a new QualityGateMeta, a handle opened with
    // UPDATE_QUALITY_GATES, then the read through that handle.
    QualityGateMeta qualityGateMeta = new QualityGateMeta();
    QualityGateMetaConfigUpdate qualityGateMetaConfigUpdate =
        qualityGateMetaConfigUpdateProvider.get(nameKey,
            qualityGateMeta, UPDATE_QUALITY_GATES);
    QualityGateMetaConfig qualityGateMetaConfig =
        readQualityGateConfig.read(qualityGateMetaConfigUpdate);

    // The mapping values are passed as meta, config, update, which differs from the order of their
    // local declarations above (meta, update, config).
    return new RefsMeta.Config(projectConfig, metaDataUpdate,
        gerritTeamForgeMapping, gerritTeamForgeMappingMetaData,
        gerritTeamForgeMappingMetaDataUpdate, qualityGateMeta,
        qualityGateMetaConfig, qualityGateMetaConfigUpdate);
  }

  public RefsMeta.TeamForge getTeamForge(Project.NameKey nameKey)
      throws RepositoryNotFoundException, IOException, ConfigInvalidException {
    // The empty TeamForgeRepoConfig is handed to the update provider and also returned as
    // repoConfig; the TeamForgeConfig read through that update is returned separately as config.
    TeamForgeRepoConfig metaData = new TeamForgeRepoConfig();
    TeamForgeRepoConfigUpdate metaDataUpdate =
        tfMetaDataUpdateProvider.get(nameKey, metaData, UPDATE_TF_META_MESSAGE);
    TeamForgeConfig meta = readTeamForgeMeta.read(metaDataUpdate);

    return new RefsMeta.TeamForge(meta, metaData, metaDataUpdate);
  }
}
