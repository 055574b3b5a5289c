/*
 * Immutable author, committer and message of a patch set, set through Builder; the protected
 * constructor lets subclasses such as GerritPatchSetInfoDTO pass a filled builder. Unset parts
 * stay null, and UserDetail and CommitDetail read them.
 */
package com.galroto.gerrit.workflow.data.dto;

public class PatchSetInfoDTO {

  private final UserDTO author;
  private final UserDTO committer;
  private final String message;

  public UserDTO getAuthor() {
    return author;
  }

  public UserDTO getCommitter() {
    return committer;
  }

  public String getMessage() {
    return message;
  }

  protected PatchSetInfoDTO(Builder builder) {
    this.author = builder.author;
    this.committer = builder.committer;
    this.message = builder.message;
  }

  /**
   * Each setter returns the same builder for chaining, and build may be called more than once.
   */
  public static class Builder {
    private UserDTO author;
    private UserDTO committer;
    private String message;

    public Builder author(UserDTO author) {
      this.author = author;
      return this;
    }

    public Builder committer(UserDTO committer) {
      this.committer = committer;
      return this;
    }

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    public PatchSetInfoDTO build() {
      return new PatchSetInfoDTO(this);
    }
  }
}
