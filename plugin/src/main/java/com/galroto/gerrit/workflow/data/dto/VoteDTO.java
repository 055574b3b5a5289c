/*
 * Holds one voter's value in one category; all fields are final and set only by the constructor.
 */
package com.galroto.gerrit.workflow.data.dto;

/**
 * One vote; identity equality, so equal votes of different voters stay apart in sets.
 */
public class VoteDTO {

  private final UserDTO voter;
  private final short value;
  private final String category;

  public VoteDTO(UserDTO voter, short value, String category) {
    this.voter = voter;
    this.value = value;
    this.category = category;
  }

  public UserDTO getVoter() {
    return voter;
  }

  public short getValue() {
    return value;
  }

  public String getCategory() {
    return category;
  }
}
