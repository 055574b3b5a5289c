/*
 * Maps a JGit commit to its SHA-1 hex name through getName, and passes null through as null.
 */
package com.galroto.gerrit.transformers;

import com.google.gerrit.common.Nullable;

import java.util.function.Function;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitToSha1Transformer implements Function<RevCommit, String> {

  @Nullable
  @Override
  public String apply(@Nullable final RevCommit input) {
    return input != null ? input.getName() : null;
  }
}
