package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order. NON_NULL leaves unset fields out of the JSON, so a partly
 * filled rewrite shows only the fields that were set.
 */
@XmlType(propOrder = {
    "type",
    "reference",
    "shortName",
    "date",
    "oldCommit",
    "newCommit"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rewrite implements Comparable<Rewrite> {
  private String type;
  private String reference;
  private String shortName;
  private String date;
  private Commit oldCommit;
  private Commit newCommit;

  /**
   * Rewrite type.
   */
  public static final String TYPE_REWRITE = "rewrite";

  /**
   * Branch deletion type.
   */
  public static final String TYPE_DELETE = "delete";

  /**
   * Unknown history update type.
   */
  public static final String TYPE_UNKNOWN = "unknown";

  /**
   * Prefix for reference names for rewrites.
   */
  public static final String REFS_REWRITE = "refs/rewrite/";

  /**
   * Prefix for reference names on deletions.
   */
  public static final String REFS_DELETE = "refs/delete/";

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the reference
   */
  public String getReference() {
    return reference;
  }

  /**
   * @param reference the reference to set
   */
  public void setReference(String reference) {
    this.reference = reference;
  }

  /**
   * @return the shortName
   */
  public String getShortName() {
    return shortName;
  }

  /**
   * @param shortName the shortName to set
   */
  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  /**
   * @return the date
   */
  public String getDate() {
    return date;
  }

  /**
   * @param date the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }

  /**
   * @return the oldCommit
   */
  public Commit getOldCommit() {
    return oldCommit;
  }

  /**
   * @param oldCommit the oldCommit to set
   */
  public void setOldCommit(Commit oldCommit) {
    this.oldCommit = oldCommit;
  }

  /**
   * @return the newCommit
   */
  public Commit getNewCommit() {
    return newCommit;
  }

  /**
   * @param newCommit the newCommit to set
   */
  public void setNewCommit(Commit newCommit) {
    this.newCommit = newCommit;
  }

  // Sorts by shortName in ascending order. Both this instance and the other one must have a
  // non-null shortName, or String.compareTo throws a NullPointerException.
  @Override
  public int compareTo(Rewrite compareTo) {
    return this.shortName.compareTo(compareTo.getShortName());
  }
}
