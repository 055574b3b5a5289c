/*
 * Holds the values of one push as a map keyed by the literal placeholder tokens of the Python
 * wrapper template. The builder fills the map, and params() hands out an immutable snapshot that
 * MultiMailPythonScript uses for substitution. The getters expose the four push values that
 * MultiMailPythonTask compares for equality. MAIL_DELIMITER is the separator line that the task
 * splits script output on.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class MultiMailParams extends PythonScriptParams {

  // terrible hack that implies usage of the text-based output from git-multimail
  public static final String MAIL_DELIMITER =
          "===========================================================================";

  /**
   * Each key is the exact text replaced in the template, so it must match the template's spelling.
   */
  private static final String REF = "${ref}";
  private static final String USER = "${user}";
  private static final String OLD_REF = "${oldRev}";
  private static final String NEW_REF = "${newRev}";
  private static final String REPO_DIR = "${repoDir}";
  private static final String REPO_CONFIG_PATH = "${repoConfigPath}";

  public static class Builder {
    /**
     * Setters write straight into this one instance, and build() returns it, so a setter called
     * after build() still changes the built object.
     */
    private final MultiMailParams params = new MultiMailParams();

    private Builder() {}

    public Builder setRef(String ref) {
      // Setting the same key twice keeps only the last value.
      params.params.put(REF, ref);
      return this;
    }

    public Builder setUser(String username) {
      params.params.put(USER, username);
      return this;
    }

    public Builder setOldRef(String oldRef) {
      params.params.put(OLD_REF, oldRef);
      return this;
    }

    public Builder setNewRef(String newRef) {
      params.params.put(NEW_REF, newRef);
      return this;
    }

    public Builder setRepositoryDir(String repoDir) {
      params.params.put(REPO_DIR, repoDir);
      return this;
    }

    public Builder setRepositoryConfigPath(String repoPath) {
      params.params.put(REPO_CONFIG_PATH, repoPath);
      return this;
    }

    public MultiMailParams build() {
      return params;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Keys never set are absent, so their getters return null.
   */
  private final Map<String, String> params = new HashMap<>();

  private MultiMailParams() {}

  @Override
  ImmutableMap<String, String> params() {
    // Guava's copyOf throws NullPointerException if any stored value is null, so every value
    // passed to a setter must be non-null.
    return ImmutableMap.copyOf(params);
  }

  String getNewRef() {
    return params.get(NEW_REF);
  }

  String getOldRef() {
    return params.get(OLD_REF);
  }

  String getUser() {
    return params.get(USER);
  }

  String getRef() {
    return params.get(REF);
  }
}
