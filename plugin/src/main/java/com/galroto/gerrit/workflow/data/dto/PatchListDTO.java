/*
 * Holds inserted and deleted line counts and the list of changed file names. Instances are built
 * through the nested Builder, whose fields the protected constructor copies. Subclasses may pass
 * null files and fill the protected field later.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.collect.ImmutableList;

public class PatchListDTO {

  private final int linesInserted;
  private final int linesDeleted;

  // Initialize lazily if needed.
  protected ImmutableList<String> files;

  public int getLinesInserted() {
    return linesInserted;
  }

  public int getLinesDeleted() {
    return linesDeleted;
  }

  public int getFilesModified() {
    // Throws NullPointerException when files is null; subclasses that fill files lazily override
    // this method.
    return files.size();
  }

  public ImmutableList<String> getFiles() {
    return files;
  }

  protected PatchListDTO(Builder builder) {
    this.linesInserted = builder.linesInserted;
    this.linesDeleted = builder.linesDeleted;
    this.files = builder.files;
  }

  /**
   * Fields left unset default to 0 for the counts and null for the file list.
   */
  public static class Builder {
    private int linesInserted;
    private int linesDeleted;
    private ImmutableList<String> files;

    public Builder linesInserted(int linesInserted) {
      this.linesInserted = linesInserted;
      return this;
    }

    public Builder linesDeleted(int linesDeleted) {
      this.linesDeleted = linesDeleted;
      return this;
    }

    public Builder files(ImmutableList<String> files) {
      this.files = files;
      return this;
    }

    public PatchListDTO build() {
      return new PatchListDTO(this);
    }
  }
}
