/*
 * An immutable label description built through Builder. withName and addLabelScoresCopyPolicy
 * collect values, and build() snapshots the policy list into an ImmutableList, so later builder
 * calls never change a built Label. _type is always "label".
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement @XmlType @JsonInclude(JsonInclude.Include.NON_NULL) public class Label {

  public final String name;
  public final List<LabelScoresCopyPolicy> scoresCopyPolicies;
  public final String _type;

  public static class Builder {

    private String name;
    private List<LabelScoresCopyPolicy> scoresCopyPolicies = new ArrayList<>();

    public Label build() {
      // ImmutableList.copyOf throws NullPointerException if any added policy is null. A name never
      // set stays null and is dropped from JSON.
      return new Label(name, ImmutableList.copyOf(scoresCopyPolicies));
    }

    public Builder withName(final String newName) {
      name = newName;
      return this;
    }

    public Builder addLabelScoresCopyPolicy(final LabelScoresCopyPolicy policy) {
      scoresCopyPolicies.add(policy);
      return this;
    }
  }

  private Label(final String name, final List<LabelScoresCopyPolicy> scoresCopyPolicies) {
    this.name = name;
    this.scoresCopyPolicies = scoresCopyPolicies;
    this._type = "label";
  }
}
