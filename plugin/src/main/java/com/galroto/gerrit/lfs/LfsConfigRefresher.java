/*
 * Keeps the Gerrit LFS project config in step with the LFS size limits that TeamForge holds for
 * the external system and for each repository. Both refresh methods load the stored sections
 * through LfsConfigurationFactory and build LfsTeamForgeConfig values from TeamForge data, with
 * the backend taken from the matching stored section. They fill unset fields from a default
 * through updateEmptyFields and stop early when isModified finds no change. Otherwise they write a
 * fresh Config and pass it, with the loaded one, to ConfigurationSaver. A repository gets its own
 * section only when differentFromDefault says it differs from the default.
 */
package com.galroto.gerrit.lfs;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.annotations.TeamForgeLfsSupported;
import com.galroto.gerrit.caches.CachedRepoDataProvider;
import com.galroto.gerrit.caches.TeamForgeScmAdapterParametersCache;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.predicates.IsGerritOnlyProjectName;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LfsConfigRefresher  {

  private final static Logger LOG = LoggerFactory.getLogger(LfsConfigRefresher.class);

  /**
   * Any one of these characters anywhere in a namespace marks it as a pattern or special name
   * rather than a plain repository name, because isNotTfRepositoryName uses find(); for example
   * "^foo.*" matches.
   */
  private static final Pattern NAMESPACE_PATTERN = Pattern.compile("[\\*\\.\\^\\?\\%\\:\\$\\<\\>]");

  private static final Predicate<String> NON_EMPTY = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // The null-or-empty check must come before trim() so a null input does not throw; values
      // such as "   " are rejected, which lets getLfsRepoConfig skip blank parameter values.
      return !Strings.isNullOrEmpty(input) && !Strings.isNullOrEmpty(input.trim());
    }
  };

  private final TeamForgeScmAdapterParametersCache cache;
  private final LfsConfigurationFactory configFactory;
  private final ConfigurationSaver saver;
  private final IsGerritOnlyProjectName isGerritOnlyProject;
  private final ScmSoap scmSoap;
  private final CachedRepoDataProvider dataCache;
  private final RepoDataToRepoNameConverter converter;
  /**
   * When false, both refresh methods return at once without loading, logging or saving anything.
   */
  private final boolean supported;

  @Inject
  LfsConfigRefresher(TeamForgeScmAdapterParametersCache cache, LfsConfigurationFactory configFactory,
      ConfigurationSaver saver, IsGerritOnlyProjectName isGerritOnlyProject,
      ScmSoap scmSoap, CachedRepoDataProvider dataCache, RepoDataToRepoNameConverter converter,
      @TeamForgeLfsSupported boolean supported) {
    this.cache = cache;
    this.configFactory = configFactory;
    this.saver = saver;
    this.isGerritOnlyProject = isGerritOnlyProject;
    this.scmSoap = scmSoap;
    this.dataCache = dataCache;
    this.converter = converter;

    this.supported = supported;
  }

  /**
   * Rebuilds the LFS config from TeamForge: a default "^.*" section plus a section for each
   * repository that differs from it, keeping the sections of names that are no TeamForge
   * repository. Exceptions are logged and swallowed, and the timer is always stopped.
   */
  public void refreshConfiguration() {
    if (!supported) {
      return;
    }
    LOG.info("Updating LFS configuration");

    StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

    try {
      Optional<String> lfsMaxObjectSize = cache.getLfsMaxObjectSize();
      // With no system-level limit the literal "READ_ONLY" is parsed instead, so the default is
      // never built from an absent value.
      if (!lfsMaxObjectSize.isPresent()) {
        lfsMaxObjectSize = Optional.of("READ_ONLY");
      }

      LfsProjectsConfig config = configFactory.getProjectsConfig();

      // Null when no default section is stored yet; only its backend is carried into the rebuilt
      // default.
      LfsProjectConfigSection cfg = config.getForProject("^.*");
      LfsTeamForgeConfig tfMainCfg = new LfsTeamForgeConfig.Builder()
          .parseMaxObjectSize(lfsMaxObjectSize)
          .withBackend(cfg != null ? cfg.getBackend() : Optional.<String>absent())
          .build();
      // When the rebuilt default matches the stored default section, the method returns before any
      // repository list is fetched, so per-repository values are not looked at in that run.
      if (!isModified(tfMainCfg, cfg)) {
        return;
      }

      // Built from scratch, so only sections written below survive; a stored repository section
      // that now equals the default is dropped.
      Config dest = new Config();

      Response<RepositorySoapList> repos = scmSoap.getRepositoryListForExternalSystem();
      // If the list can't be fetched, dest gets no repository sections.
      if (repos.isPayloadAbsentOrHasError()) {
        LOG.info("List of repostories is empty. Default configuration will be stored only.");
      } else {
        RepositorySoapList repositorySoapList = repos.payload().get();
        for (RepositorySoapRow repo : repositorySoapList.getDataRows()) {
          String repoId = repo.getId();
          // Repository data comes from the cache by id; a failed or absent lookup writes no
          // section for that repository here.
          Response<RepositoryData> repoData = dataCache.get(repoId);
          if (!repoData.isPayloadAbsentOrHasError()) {
            String namespace = converter.apply(repoData.payload().get());
            // cfg now holds this repository's stored section, or null if it has none, while
            // tfMainCfg keeps the default.
            cfg = config.getForProject(namespace);
            lfsMaxObjectSize = getLfsRepoConfig(repoData.payload().get().getRepoParams());
            LfsTeamForgeConfig tfRepoCfg = new LfsTeamForgeConfig.Builder()
                .parseMaxObjectSize(lfsMaxObjectSize)
                .withBackend(cfg != null ? cfg.getBackend() : Optional.<String>absent())
                .build();
            // Unset repository fields take the rebuilt default's values, unless that default is
            // derived, in which case the repository config is used as built.
            tfRepoCfg = updateEmptyFields(tfRepoCfg, tfMainCfg);

            // A repository equal to the default gets no section, so the "^.*" section applies to
            // it.
            if (differentFromDefault(tfMainCfg, tfRepoCfg)) {
              writeSection(dest, namespace, tfRepoCfg);
            }
          }
        }
      }

      // Sections TeamForge has no repository for (Gerrit-only projects, patterns) are kept.
      for (LfsProjectConfigSection section : config.getConfigSections()) {
        // The default is skipped here because it is written last, and a name already written from
        // TeamForge data wins over its stored section.
        if (!"^.*".equals(section.getNamespace()) && isNotTfRepositoryName(section.getNamespace())
            && !dest.getSubsections("lfs").contains(section.getNamespace())) {
          writeSection(dest, section.getNamespace(), section);
        }
      }

      //Finally, put the default configuration
      writeSection(dest, "^.*", tfMainCfg);
      saver.save(config, dest);
    } catch (Exception e) {
      // Any failure, including one from save, is logged with its message only and never reaches
      // the caller.
      LOG.info("Refreshing LFS configuration failed with error {}", e.getMessage());
    } finally {
      LOG.info("Updating LFS configuration DONE");
      stopwatch.stop("Updating LFS configuration took {}");
    }
  }

  /**
   * Updates the section of one repository from its TeamForge data and copies every other stored
   * section, the default included. The repository's limit comes from its parameters, unset fields
   * come from the stored default section, and nothing is written when the result matches the
   * stored repository section.
   */
  public void refreshConfiguration(String repoName, RepositoryData repoData) {
    if (!supported) {
      return;
    }
    LOG.info("Updating LFS configuration for repo {}({})", repoName, repoData.getId());

    StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

    try {
      LfsProjectsConfig config = configFactory.getProjectsConfig();

      LfsProjectConfigSection repoCfg = config.getForProject(repoName);
      Optional<String> lfsMaxObjectSize = getLfsRepoConfig(repoData.getRepoParams());
      LfsTeamForgeConfig tfRepoCfg = new LfsTeamForgeConfig.Builder()
          .parseMaxObjectSize(lfsMaxObjectSize)
          .withBackend(repoCfg != null ? repoCfg.getBackend() : Optional.<String>absent())
          .build();

      LfsProjectConfigSection cfg = config.getForProject("^.*");
      // Here the default is the stored "^.*" section, not one rebuilt from TeamForge; if none is
      // stored, the repository config is left as built.
      tfRepoCfg = updateEmptyFields(tfRepoCfg, cfg);
      // Only enabled, readOnly and maxObjectSize are compared, so a change to the backend alone
      // writes nothing.
      if (!isModified(tfRepoCfg, repoCfg)) {
        return;
      }

      Config dest = new Config();
      List<LfsProjectConfigSection> repoCfgs = config.getConfigSections();
      if (differentFromDefault(cfg, tfRepoCfg)) {
        // A repository with no stored section gets its new section first, followed by every stored
        // section.
        if (repoCfg == null) {
          writeSection(dest, repoName, tfRepoCfg);
          for (LfsProjectConfigSection section : repoCfgs) {
            writeSection(dest, section.getNamespace(), section);
          }
        } else {
          for (LfsProjectConfigSection section : repoCfgs) {
            // Names compare case-insensitively, so a stored section named "Foo" is replaced under
            // the casing that repoName has.
            if (repoName.equalsIgnoreCase(section.getNamespace())) {
              writeSection(dest, repoName, tfRepoCfg);
            } else {
              writeSection(dest, section.getNamespace(), section);
            }
          }
        }
      } else {
        //just copy what we have and ignore it
        for (LfsProjectConfigSection section : repoCfgs) {
          // The repository now matches the default, so its own section is left out and the default
          // applies to it.
          if (!repoName.equalsIgnoreCase(section.getNamespace())) {
            writeSection(dest, section.getNamespace(), section);
          }
        }
      }

      saver.save(config, dest);
    } catch (Exception e) {
      LOG.info("Refreshing LFS configuration for repo {}({}) failed with error {}",
          repoName, repoData.getId(), e.getMessage());
    } finally {
      LOG.info("Updating LFS configuration for repo {}({}) DONE", repoName, repoData.getId());
      // The name and id are inserted with String.format so that the {} placeholder stays free for
      // the stopwatch's elapsed time.
      stopwatch.stop(String.format("Updating LFS configuration for repo %s(%s) took {}", repoName, repoData.getId()));
    }
  }

  LfsTeamForgeConfig updateEmptyFields(LfsTeamForgeConfig tfRepoCfg, LfsTeamForgeConfig tfMainCfg) {
    //derived. no need to update
    if (tfMainCfg.isDerived()) {
      return tfRepoCfg;
    }

    return updateEmptyFields(tfRepoCfg, tfMainCfg.enabled, tfMainCfg.readOnly,
        tfMainCfg.maxObjectSize, tfMainCfg.backend);
  }

  LfsTeamForgeConfig updateEmptyFields(LfsTeamForgeConfig tfRepoCfg, LfsProjectConfigSection mainCfg) {
    if (mainCfg == null) {
      return tfRepoCfg;
    }
    return updateEmptyFields(tfRepoCfg, mainCfg.isEnabled(), mainCfg.isReadOnly(),
        mainCfg.getMaxObjectSize(), mainCfg.getBackend());
  }

  /**
   * Each unset repository field takes the given default through Optional.or. When the repository
   * has its own maxObjectSize, readOnly is not set at all, neither its own value nor the
   * default's, so a read-only default does not override a repository limit such as 100.
   */
  LfsTeamForgeConfig updateEmptyFields(LfsTeamForgeConfig tfRepoCfg, Optional<Boolean> enabled,
      Optional<Boolean> readOnly, Optional<Long> maxObjectSize, Optional<String> backend) {
    LfsTeamForgeConfig.Builder updated = new LfsTeamForgeConfig.Builder();
    updated.withEnabled(tfRepoCfg.enabled.or(enabled));
    if (!tfRepoCfg.maxObjectSize.isPresent()) {
      updated.withReadOnly(tfRepoCfg.readOnly.or(readOnly));
    }
    updated.withMaxObjectSize(tfRepoCfg.maxObjectSize.or(maxObjectSize));
    updated.withBackend(tfRepoCfg.backend.or(backend));

    return updated.build();
  }

  /**
   * A derived repository config never counts as different, so no section is written for it;
   * otherwise the result comes from equalsToConfig against the stored section.
   */
  boolean differentFromDefault(LfsProjectConfigSection main, LfsTeamForgeConfig repo) {
    if (repo.isDerived()) {
      return false;
    }

    return !repo.equalsToConfig(main);
  }

  /**
   * Same rule as above, but compared with equals against a default rebuilt from TeamForge.
   */
  boolean differentFromDefault(LfsTeamForgeConfig main, LfsTeamForgeConfig repo) {
    if (repo.isDerived()) {
      return false;
    }

    return !main.equals(repo);
  }

  /**
   * Returns the first LFSMaxObjectSize value that is not blank, untrimmed; for values ["", " 10"]
   * the result is " 10". Null or empty parameters, a missing key, or only blank values give
   * absent.
   */
  Optional<String> getLfsRepoConfig(Multimap<String, String> repoParams) {
    if (repoParams == null || repoParams.isEmpty()) {
      return Optional.absent();
    }

    Collection<String> maxObjectSizes = repoParams.get("LFSMaxObjectSize");
    if (maxObjectSizes == null || maxObjectSizes.isEmpty()) {
      return Optional.absent();
    }

    return Iterables.tryFind(maxObjectSizes, NON_EMPTY);
  }

  /**
   * True for empty names, names with any pattern character, and names the Gerrit-only predicate
   * accepts; a full refresh copies such sections unchanged.
   */
  boolean isNotTfRepositoryName(String namespace) {
    return Strings.isNullOrEmpty(namespace) ||
        NAMESPACE_PATTERN.matcher(namespace).find() ||
        isGerritOnlyProject.test(namespace);
  }

  /**
   * With no stored section, any non-derived config counts as a change; otherwise backend is not
   * part of the comparison.
   */
  boolean isModified(LfsTeamForgeConfig tfConfig, LfsProjectConfigSection config) {
    if (config == null) {
      if (tfConfig.isDerived()) {
        return false;
      }
      return true;
    }
    return !tfConfig.enabled.equals(config.isEnabled()) ||
        !tfConfig.readOnly.equals(config.isReadOnly()) ||
        !tfConfig.maxObjectSize.equals(config.getMaxObjectSize());
  }

  void writeSection(Config dest, String key, LfsProjectConfigSection toWrite) {
    writeSection(dest, key, toWrite.isEnabled(), toWrite.isReadOnly(), toWrite.getMaxObjectSize(), toWrite.getBackend());
  }

  void writeSection(Config dest, String key, LfsTeamForgeConfig toWrite) {
    writeSection(dest, key, toWrite.enabled, toWrite.readOnly, toWrite.maxObjectSize, toWrite.backend);
  }

  /**
   * Writes only the present fields under the "lfs" subsection named by key, so an absent value
   * leaves its key out; writing the same key again replaces each field that is present.
   */
  void writeSection(Config dest, String key, Optional<Boolean> enabled, Optional<Boolean> readOnly,
      Optional<Long> maxObjectSize, Optional<String> backend) {
    if (enabled.isPresent()) {
      dest.setBoolean("lfs", key, "enabled", enabled.get());
    }
    if (readOnly.isPresent()) {
      dest.setBoolean("lfs", key, "readOnly", readOnly.get());
    }
    if (maxObjectSize.isPresent()) {
      dest.setLong("lfs", key, "maxObjectSize", maxObjectSize.get());
    }
    if (backend.isPresent()) {
      dest.setString("lfs", key, "backend", backend.get());
    }
  }
}
