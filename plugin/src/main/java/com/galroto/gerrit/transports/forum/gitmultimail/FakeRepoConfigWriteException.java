/*
 * An unchecked exception thrown when the git config for git-multimail cannot be written; its
 * message names the file.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import java.io.File;

/**
 * The git config handed to git-multimail could not be written.
 */
public class FakeRepoConfigWriteException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public FakeRepoConfigWriteException(File file) {
    super(String.format("Cannot write git-multimail config file %s", file));
  }
}
