/*
 * Adapts a Repository2SoapDO to RepositoryData. Plain fields are read straight from the SOAP
 * object. History protection, category and the parameter map are derived from its parameter array
 * by three stateless nested providers held in static fields. Each derived getter scans the array
 * again on every call, and nothing is cached.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class RepositoryData7x implements RepositoryData {
  /**
   * One set of providers is shared by every instance, since they read a record only through the
   * object passed to get.
   */
  private static final TeamForge7xHistoryProtectionProvider HISTORY_PROTECTION_PROVIDER =
      new TeamForge7xHistoryProtectionProvider();
  private static final TeamForge7xRepoCategoryProvider REPO_CATEGORY_PROVIDER =
      new TeamForge7xRepoCategoryProvider();
  private static final TeamForge7xRepoParamsProvider REPO_PARAMETERS_PROVIDER =
      new TeamForge7xRepoParamsProvider();

  private final Repository2SoapDO repoData;

  RepositoryData7x(Repository2SoapDO repoData) {
    this.repoData = repoData;
  }

  @Override
  public String getId() {
    return repoData.getId();
  }

  @Override
  public String getSystemId() {
    return repoData.getSystemId();
  }

  @Override
  public String getProjectId() {
    return repoData.getProjectId();
  }

  @Override
  public String getDescription() {
    // Only the description is normalized, turning a null into the empty string; the other string
    // getters pass null through.
    return Strings.nullToEmpty(repoData.getDescription());
  }

  @Override
  public String getRepositoryDirectory() {
    return repoData.getRepositoryDirectory();
  }

  @Override
  public String getPath() {
    return repoData.getPath();
  }

  @Override
  public String getTitle() {
    return repoData.getTitle();
  }

  @Override
  public boolean getIdRequiredOnCommit() {
    return repoData.getIdRequiredOnCommit();
  }

  @Override
  public boolean getHistoryProtection() {
    return HISTORY_PROTECTION_PROVIDER.get(this);
  }

  @Override
  public String getRepoCategory() {
    return REPO_CATEGORY_PROVIDER.get(this);
  }

  @Override
  public Multimap<String, String> getRepoParams() {
    return REPO_PARAMETERS_PROVIDER.get(this);
  }

  /**
   * This is package-private so the nested providers can reach the raw parameter array.
   */
  RepositoryParameter2SoapDO[] getParameters() {
    return repoData.getParameters();
  }

  static class TeamForge7xHistoryProtectionProvider
      implements RepositoryData.HistoryProtectionProvider<RepositoryData7x> {

    static final String HP_ENABLED = "enabled";
    static final String PROTECT_HISTORY_KEY = "ProtectHistory";
    static final Predicate<RepositoryParameter2SoapDO> PROTECT_HISTORY_PREDICATE =
        new Predicate<RepositoryParameter2SoapDO>() {
          @Override
          public boolean apply(@Nullable RepositoryParameter2SoapDO input) {
            // Null entries in the array are skipped rather than dereferenced, and the key
            // comparison is case-sensitive.
            return input != null && "ProtectHistory".equals(input.getParamKey());
          }
        };

    /**
     * This is true only when the first parameter keyed exactly ProtectHistory has the value
     * enabled in any letter case. For example, ENABLED gives true, while a missing key or a value
     * of yes gives false.
     */
    @Override
    public boolean get(RepositoryData7x repoData) {
      RepositoryParameter2SoapDO[] parameters = repoData.getParameters();
      Optional<RepositoryParameter2SoapDO> repoCategory =
          Iterables.tryFind(Arrays.asList(parameters), PROTECT_HISTORY_PREDICATE);
      return repoCategory.isPresent()
          && HP_ENABLED.equalsIgnoreCase(repoCategory.get().getParamValue());
    }
  }

  static class TeamForge7xRepoCategoryProvider
      implements RepositoryData.RepoCategoryProvider<RepositoryData7x> {

    static final String REPO_CATEGORY_KEY = "RepoCategory";
    static final Predicate<RepositoryParameter2SoapDO> REPO_CATEGORY_PREDICATE =
        new Predicate<RepositoryParameter2SoapDO>() {
          @Override
          public boolean apply(@Nullable RepositoryParameter2SoapDO input) {
            return input != null && "RepoCategory".equals(input.getParamKey());
          }
        };

    /**
     * Returns the value of the first RepoCategory parameter. It falls back to default when the key
     * is absent or its value is null or empty, since defaultIfEmpty covers both cases.
     */
    @Override
    public String get(RepositoryData7x repoData) {
      RepositoryParameter2SoapDO[] parameters = repoData.getParameters();
      Optional<RepositoryParameter2SoapDO> repoCategory =
          Iterables.tryFind(Arrays.asList(parameters), REPO_CATEGORY_PREDICATE);
      return repoCategory.isPresent()
          ? StringUtils.defaultIfEmpty(repoCategory.get().getParamValue(), "default")
          : "default";
    }
  }

  static class TeamForge7xRepoParamsProvider
      implements RepositoryData.RepoParamsProvider<RepositoryData7x> {

    /**
     * Copies every parameter in array order into a list multimap, so a key that repeats keeps all
     * its values. For example, two entries for k with a and b give k -> [a, b]. A fresh map is
     * built on each call, so changing it does not touch the record.
     */
    @Override
    public Multimap<String, String> get(RepositoryData7x repoData) {
      ListMultimap<String, String> repoParams = ArrayListMultimap.create();
      for (RepositoryParameter2SoapDO param : repoData.getParameters()) {
        repoParams.put(param.getParamKey(), param.getParamValue());
      }
      return repoParams;
    }
  }
}
