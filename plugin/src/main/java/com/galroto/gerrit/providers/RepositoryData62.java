/*
 * Adapts a RepositoryDO to RepositoryData. Most getters pass straight through; history protection
 * and category are derived from the description by two stateless providers held in static fields.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.RepositoryDO;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import java.util.regex.Pattern;

public class RepositoryData62 implements RepositoryData {

  private static final TeamForge62HistoryProtectionProvider HISTORY_PROTECTION_PROVIDER = new TeamForge62HistoryProtectionProvider();
  private static final TeamForge62RepoCategoryProvider REPO_CATEGORY_PROVIDER = new TeamForge62RepoCategoryProvider(
      new DescriptionToRepoCategory());

  private final RepositoryDO repoData;

  RepositoryData62(final RepositoryDO repoData) {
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
    return repoData.getDescription();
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
    // History protection is not read from a RepositoryDO field; it is parsed from the description
    // on every call.
    return HISTORY_PROTECTION_PROVIDER.get(this);
  }

  @Override
  public String getRepoCategory() {
    return REPO_CATEGORY_PROVIDER.get(this);
  }

  @Override
  public Multimap<String, String> getRepoParams() {
    // This source has no params. Each call returns a new empty ArrayListMultimap, which the caller
    // may fill without affecting later calls.
    return ArrayListMultimap.create();
  }

  static class TeamForge62RepoCategoryProvider implements RepoCategoryProvider<RepositoryData62> {

    private final DescriptionToRepoCategory fromDescription;

    @Inject
    TeamForge62RepoCategoryProvider(DescriptionToRepoCategory fromDescription) {
        this.fromDescription = fromDescription;
    }

    @Override
    public String get(RepositoryData62 repoData) {
      return fromDescription.apply(repoData.getDescription());
    }
  }

  static class TeamForge62HistoryProtectionProvider implements HistoryProtectionProvider<RepositoryData62> {

    /**
     * Matches the marker anywhere in the text, case-sensitively, with at most one whitespace
     * character after the colon. "Main [Repo: ProtectHistory]" and "[Repo:ProtectHistory]" match;
     * "[Repo:  ProtectHistory]" and "[repo: protecthistory]" do not.
     */
    private static final Pattern PROTECT_HISTORY_PATTERN = Pattern
        .compile(".*\\[Repo:\\s?ProtectHistory\\].*");

    @Override
    public boolean get(RepositoryData62 repoData) {
      // A null description becomes an empty string, so it yields false instead of throwing.
      return PROTECT_HISTORY_PATTERN.matcher(Strings.nullToEmpty(repoData.getDescription())).find();
    }
  }
}
