/*
 * Immutable owner, branch and topic of a change, filled through Builder; the protected constructor
 * lets subclasses such as GerritChangeDTO build themselves from a prepared builder. Parts never
 * set on the builder stay null.
 */
package com.galroto.gerrit.workflow.data.dto;

public class ChangeDTO {

  private final UserDTO owner;
  private final String branch;
  private final String topic;

  public UserDTO getOwner() {
    return owner;
  }

  public String getBranch() {
    return branch;
  }

  public String getTopic() {
    return topic;
  }

  /**
   * Takes the builder's current values; the builder stays reusable.
   */
  protected ChangeDTO(Builder builder) {
    this.owner = builder.owner;
    this.branch = builder.branch;
    this.topic = builder.topic;
  }

  public static class Builder {
    private UserDTO owner;
    private String branch;
    private String topic;

    public Builder owner(UserDTO owner) {
      this.owner = owner;
      return this;
    }

    public Builder branch(String branch) {
      this.branch = branch;
      return this;
    }

    public Builder topic(String topic) {
      this.topic = topic;
      return this;
    }

    public ChangeDTO build() {
      return new ChangeDTO(this);
    }
  }
}
