/*
 * Immutable value for one vote on a change: label type, description, new and previous value, grant
 * time and voter. Builder gathers the fields and build() hands them to the constructor in a fixed
 * order.
 */
package com.galroto.gerrit.webhooks.teamforge;

public class Approval {

  public final String type;
  public final String description;
  public final String value;
  public final String oldValue;
  public final String grantedOn;
  public final Identity by;

  /**
   * Any field left unset stays null and is passed on as null, so build() never rejects input. Each
   * build() call makes a new Approval from the builder's current fields.
   */
  public static class Builder {

    private String type;
    private String description;
    private String value;
    private String oldValue;
    private String grantedOn;
    private Identity by;

    public Approval build() {
      return new Approval(type, description, value, oldValue, grantedOn, by);
    }

    public Builder withType(String type) {
      this.type = type;
      return this;
    }

    public Builder withDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder withValue(String value) {
      this.value = value;
      return this;
    }

    public Builder withOldValue(String oldValue) {
      this.oldValue = oldValue;
      return this;
    }

    public Builder withGrantedOn(String grantedOn) {
      this.grantedOn = grantedOn;
      return this;
    }

    public Builder withBy(Identity by) {
      this.by = by;
      return this;
    }
  }

  /**
   * Four of the String arguments sit next to each other, so swapping value and oldValue would
   * still compile; Builder keeps that order in one place.
   */
  public Approval(String type, String description, String value, String oldValue, String grantedOn, Identity by) {
    this.type = type;
    this.description = description;
    this.value = value;
    this.oldValue = oldValue;
    this.grantedOn = grantedOn;
    this.by = by;
  }
}
