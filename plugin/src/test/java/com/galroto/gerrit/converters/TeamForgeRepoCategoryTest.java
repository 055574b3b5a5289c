/*
 * Unit test of TeamForgeRepoCategory. It unmarshals a small TeamForgeGerritMappings.xml with JAXB
 * into the mapping classes and wraps its single repo category. It then checks the access sections
 * built for a role's group from the scm_commit cluster, with branch parameters filling the ref
 * placeholder.
 */
package com.galroto.gerrit.converters;

import static com.google.common.truth.Truth.assertThat;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.google.common.collect.ImmutableListMultimap;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.client.AccountGroup;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * How one repo category of TeamForgeGerritMappings.xml turns an operation cluster of a role into
 * access sections.
 */
public class TeamForgeRepoCategoryTest {
  private static final String MAPPINGS = "<TeamForgeGerritMapping>"
      + "<RepoCategory name=\"release\" keepRightsAddedInGerrit=\"true\">"
      + "<ScmCommitView>"
      + "<GerritRead refPattern=\"refs/*\" exclusive=\"false\" value=\"ALLOW\"/>"
      + "<GerritPush refPattern=\"refs/heads/{RepoParams/@branch}\" exclusive=\"true\" value=\"ALLOW\" forcePush=\"true\"/>"
      + "<GerritCodeReview refPattern=\"refs/heads/*\" exclusive=\"false\" lowerRange=\"-1\" upperRange=\"1\"/>"
      + "</ScmCommitView>"
      + "</RepoCategory>"
      + "</TeamForgeGerritMapping>";

  /**
   * The role's group, which each rule built from the mapping names.
   */
  private static final GroupReference ROLE =
      new GroupReference(new AccountGroup.UUID("teamforge:proj1001:role1001"), "Alpha: Developer");

  @Test
  public void clusterRightsBecomeSectionsWithRepoParamsExpanded() throws Exception {
    // The context is built from the mapping classes' package and class loader, and the
    // unmarshalled root holds the category list.
    TeamForgeGerritMapping mapping = (TeamForgeGerritMapping) JAXBContext
        .newInstance(TeamForgeGerritMapping.class.getPackage().getName(),
            TeamForgeGerritMapping.class.getClassLoader())
        .createUnmarshaller().unmarshal(new StringReader(MAPPINGS));
    TeamForgeRepoCategory category = new TeamForgeRepoCategory(mapping.getRepoCategory().get(0));
    assertThat(category.getName()).isEqualTo("release");
    assertThat(category.keepRightsAddedInGerrit()).isTrue();
    // Clusters the category does not map give no rights.
    assertThat(category.getPermissionMapping("scm_admin").apply(ROLE,
        ImmutableListMultimap.<String, String>of())).isEmpty();

    // Two values for branch expand the push pattern into one section each: refs/heads/master and
    // refs/heads/stable.
    Set<AccessSection> sections = category.getPermissionMapping("scm_commit").apply(ROLE,
        ImmutableListMultimap.of("branch", "master", "branch", "stable"));
    // Keyed by section name plus its first permission's name, which relies on each section holding
    // one permission.
    Map<String, AccessSection> byRef = new HashMap<>();
    for (AccessSection s : sections) {
      byRef.put(s.getName() + " " + s.getPermissions().get(0).getName(), s);
    }
    assertThat(byRef.keySet()).containsExactly("refs/* read", "refs/heads/master push",
        "refs/heads/stable push", "refs/heads/* label-Code-Review");

    PermissionRule read = byRef.get("refs/* read").getPermission("read").getRules().get(0);
    assertThat(read.getAction()).isEqualTo(PermissionRule.Action.ALLOW);
    assertThat(read.getGroup().getUUID()).isEqualTo(ROLE.getUUID());
    PermissionRule review =
        byRef.get("refs/heads/* label-Code-Review").getPermission("label-Code-Review").getRules().get(0);
    assertThat(review.getMin()).isEqualTo(-1);
    assertThat(review.getMax()).isEqualTo(1);

    // An exclusive permission also lets the replication group push; each expanded ref holds its
    // own permission.
    Permission master = byRef.get("refs/heads/master push").getPermission("push");
    Permission stable = byRef.get("refs/heads/stable push").getPermission("push");
    assertThat(master.getExclusiveGroup()).isTrue();
    assertThat(master.getRules()).hasSize(2);
    // getRule(ROLE) picks the role's rule out of the two; its force flag comes from forcePush.
    assertThat(master.getRule(ROLE).getForce()).isTrue();
    assertThat(master).isNotSameAs(stable);
    // A rule added to master must leave stable at two rules, which shows the two sections hold
    // separate Permission objects.
    master.add(new PermissionRule(new GroupReference(new AccountGroup.UUID("other"), "Other")));
    assertThat(stable.getRules()).hasSize(2);
  }
}
