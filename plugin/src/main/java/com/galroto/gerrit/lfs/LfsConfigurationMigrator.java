/*
 * Moves LFS maxObjectSize limits from the Gerrit LFS project config into TeamForge. The "^.*"
 * section becomes the external system's LFSMaxObjectSize adapter parameter. Each repository's
 * section becomes that repository's LFSMaxObjectSize parameter, with LFSEnabled forced to true.
 * migrate loads the config, updates repositories first and the system second, and reports a single
 * Migration result. backup writes the text of the config held by lfsProjectsConfig to the given
 * file.
 */
package com.galroto.gerrit.lfs;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.converters.RepoDataToRepoNameConverter;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LfsConfigurationMigrator {

  public enum Migration {
    SUCCESS,
    FAILED,
    NOTHING_TO_UPGRADE
  }

  private final static Logger LOG = LoggerFactory.getLogger(LfsConfigurationMigrator.class);

  /**
   * Sent instead of the number when a stored limit parses to 0.
   */
  private static final Optional<String> UNLIMITED = Optional.of("UNLIMITED");

  private static final String LFS_ENABLED = "LFSEnabled";
  private static final String TRUE = "true";

  private final LfsProjectsConfigOnInit lfsProjectsConfig;
  private final ScmSoap scmSoap;
  private final RepoDataToRepoNameConverter converter;

  @Inject
  LfsConfigurationMigrator(LfsProjectsConfigOnInit lfsProjectsConfig,
      ScmSoap scmSoap, RepoDataToRepoNameConverter converter) {
    this.lfsProjectsConfig = lfsProjectsConfig;
    this.scmSoap = scmSoap;
    this.converter = converter;
  }

  public Migration migrate() throws ConfigInvalidException, IOException {
    lfsProjectsConfig.load();
    if (lfsProjectsConfig.getConfig() == null) {
      LOG.info("Fresh install is being performed therefore there is nothing to upgrade");
      return Migration.NOTHING_TO_UPGRADE;
    }

    Map<String, LfsProjectConfigSection> sections = lfsProjectsConfig.getConfigSections();
    if (sections.isEmpty()) {
      return Migration.NOTHING_TO_UPGRADE;
    }

    Response<RepositorySoapList> repos = scmSoap.getRepositoryListForExternalSystem();
    // Only an exception aborts here; an absent or empty list skips repository migration but still
    // migrates the system limit.
    if (repos.exception().isPresent()) {
      LOG.error("Getting list of repositories for LFS migration failed with error", repos.exception().get().get());
      return Migration.FAILED;
    }

    int failures = 0;
    Optional<RepositorySoapList> list = repos.payload();
    if (list.isPresent() && list.get().getDataRows() != null && list.get().getDataRows().length > 0) {
      failures = migrateRepositories(sections, list);
      if (failures > 0) {
        LOG.warn("LFS configuration migration failed for {} repositories", failures);
      }
    }

    boolean success = migrateSystem(sections);
    if (!success) {
      LOG.warn("External System LFS configuration migration failed");
    }

    // SUCCESS needs the system update and every repository update to succeed; any single failure
    // yields FAILED.
    if (success && failures <= 0) {
      return Migration.SUCCESS;
    }

    return Migration.FAILED;
  }

  public void backup(FileBasedConfig backup) throws ConfigInvalidException, IOException {
    if (backup == null) {
      throw new IllegalArgumentException("Opening LFS configuration backup failed");
    }

    // Relies on a config already loaded into lfsProjectsConfig; the backup file's content is
    // replaced with its text and then saved.
    backup.fromText(lfsProjectsConfig.getConfig().toText());
    backup.save();
  }

  private boolean migrateSystem(Map<String, LfsProjectConfigSection> sections) {
    LfsProjectConfigSection section = sections.get("^.*");
    Optional<String> migrate = shouldMigrate(section);

    // No default section, or no usable limit in it, counts as success with nothing to send.
    if (!migrate.isPresent()) {
      return true;
    }

    Response<ExternalSystemSoapDO> response = scmSoap.getExternalSystem();
    if (response.isPayloadAbsentOrHasError()) {
      LOG.error("Getting external system data failed");
      return false;
    }

    ExternalSystemSoapDO system = response.payload().get();
    // When the system already holds the same value, compared case-insensitively, no update is sent
    // and the step still counts as successful.
    if (!setMaxObjectSize(getAdapterParams(system), migrate.get())) {
      return true;
    }

    Response<Void> resp = scmSoap.setExternalSystemData(system);
    return !resp.exception().isPresent();
  }

  /**
   * Returns whether adapterParams changed. Names and values are parallel arrays: an existing
   * LFSMaxObjectSize entry, matched case-sensitively, is edited in place, otherwise both arrays
   * are replaced by copies that are one element longer.
   */
  private boolean setMaxObjectSize(SoapNamedValues adapterParams, String maxObjectSize) {
    String[] names = adapterParams.getNames();
    for (int i = 0; i < names.length; i++) {
      if ("LFSMaxObjectSize".equals(names[i])) {
        if (maxObjectSize.equalsIgnoreCase(adapterParams.getValues()[i])) {
          return false;
        }

        adapterParams.getValues()[i] = maxObjectSize;
        return true;
      }
    }

    List<String> newNames = new ArrayList<String>(Arrays.asList(names));
    newNames.add("LFSMaxObjectSize");
    adapterParams.setNames(newNames.toArray(new String[newNames.size()]));

    List<String> newValues = new ArrayList<String>(Arrays.asList(adapterParams.getValues()));
    newValues.add(maxObjectSize);
    adapterParams.setValues(newValues.toArray(new String[newValues.size()]));

    return true;
  }

  /**
   * A system with no adapter parameters is given empty arrays so that setMaxObjectSize can append
   * to them.
   */
  private SoapNamedValues getAdapterParams(ExternalSystemSoapDO systemData) {
    if (systemData.getAdapterParams() == null) {
      SoapNamedValues values = new SoapNamedValues();
      values.setNames(new String[0]);
      values.setValues(new String[0]);
      systemData.setAdapterParams(values);
    }

    return systemData.getAdapterParams();
  }

  private int migrateRepositories(Map<String, LfsProjectConfigSection> sections, Optional<RepositorySoapList> list) {
    int failures = 0;
    for (RepositorySoapRow repo : list.get().getDataRows()) {
      String namespace = converter.apply(repo);
      // A repository with no matching section yields absent from shouldMigrate and is counted as a
      // success.
      LfsProjectConfigSection section = sections.get(namespace);

      if (!updateRepositoryParameters(shouldMigrate(section), repo.getId())) {
        failures++;
      }
    }

    return failures;
  }

  /**
   * Returns false only when fetching or saving the repository fails. Keys match
   * case-insensitively, missing LFSMaxObjectSize or LFSEnabled parameters are appended, and the
   * repository is saved only when some value changed.
   */
  private boolean updateRepositoryParameters(Optional<String> migrate, String repoId) {
    if (!migrate.isPresent()) {
      return true;
    }
    Response<Repository2SoapDO> response = scmSoap.getRepository2DataById(repoId);
    if (response.isPayloadAbsentOrHasError()) {
      LOG.error("Getting repo data for {} failed", repoId);
      return false;
    }

    Repository2SoapDO repo = response.payload().get();
    List<RepositoryParameter2SoapDO> params = new ArrayList<RepositoryParameter2SoapDO>();
    boolean size = false;
    boolean enabled = false;
    boolean modified = false;
    String value = migrate.get();
    for (RepositoryParameter2SoapDO param : repo.getParameters()) {
      if ("LFSMaxObjectSize".equalsIgnoreCase(param.getParamKey())) {
        if (!value.equalsIgnoreCase(param.getParamValue())) {
          param.setParamValue(value);
          modified = true;
        }
        size = true;
      } else if (LFS_ENABLED.equalsIgnoreCase(param.getParamKey())) {
        if (!TRUE.equalsIgnoreCase(param.getParamValue())) {
          param.setParamValue(TRUE);
          modified = true;
        }
        enabled = true;
      }

      params.add(param);
    }

    if (!size) {
      params.add(create("LFSMaxObjectSize", value));
      modified = true;
    }

    if (!enabled) {
      params.add(create(LFS_ENABLED, TRUE));
      modified = true;
    }

    if (!modified) {
      return true;
    }

    repo.setParameters(params.toArray(new RepositoryParameter2SoapDO[params.size()]));
    Response<Void> result = scmSoap.setRepositoryData(repo);

    return !result.exception().isPresent();
  }

  /**
   * Only a present raw maxObjectSize leads to migration; the section's other fields play no part.
   */
  private Optional<String> shouldMigrate(LfsProjectConfigSection section) {
    if (section != null) {
      Optional<String> maxObjectSize = section.getRawMaxObjectSize();

      if (maxObjectSize.isPresent()) {
        return translate(maxObjectSize);
      }
    }

    return Optional.absent();
  }

  private RepositoryParameter2SoapDO create(String key, String value) {
    RepositoryParameter2SoapDO param = new RepositoryParameter2SoapDO();
    param.setParamKey(key);
    param.setParamValue(value);
    return param;
  }

  private Optional<String> translate(Optional<String> rawMaxObjectSize) {
    // All whitespace is removed before parsing, so " 1 024 " reaches getLong as "1024". An
    // unparseable value gives absent and is not migrated, 0 becomes UNLIMITED, and any other value
    // is sent as the cleaned string.
    String value = rawMaxObjectSize.get().trim().replaceAll("\\s", "");
    Optional<Long> num = LfsProjectConfigSection.getLong(value);
    if (!num.isPresent()) {
      return Optional.absent();
    }

    if (num.get() == 0) {
      return UNLIMITED;
    }

    return Optional.of(value);
  }

}
