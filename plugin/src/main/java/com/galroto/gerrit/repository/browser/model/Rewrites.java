package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * canDelete and canResurrect are primitives, so they always appear in the output. The nullable
 * fields are left out of the JSON when they are unset.
 */
@XmlRootElement
@XmlType(propOrder = {
    "repository",
    "canDelete",
    "canResurrect",
    "rewrites",
    "notIncludedCount",
    "_type",
    "_links"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rewrites {
  // This is final and has no setter. It is fixed to TYPE by every constructor, so a serialized
  // collection always reports "rewrites".
  private final String _type;
  private String repository;
  private boolean canDelete;
  private boolean canResurrect;
  private Collection<Rewrite> rewrites;
  // This is an Integer, not an int, so it can stay null and be left out of the output when no
  // count applies.
  private Integer notIncludedCount;
  private Links _links;

  /**
   * Keyword for the type of the returned rewrite collection.
   */
  public static final String TYPE = "rewrites";

  // this() must run first so that _type is assigned. repository, notIncludedCount and _links stay
  // null until their setters are called. The collection is kept as passed, not copied.
  public Rewrites(boolean canDelete, boolean canResurrect,
      Collection<Rewrite> rewrites) {
    this();
    this.canDelete = canDelete;
    this.canResurrect = canResurrect;
    this.rewrites = rewrites;
  }

  public Rewrites() {
    this._type = TYPE;
  }

  /**
   * @return the repository
   */
  public String getRepository() {
    return repository;
  }

  /**
   * @param repository the repository to set
   */
  public void setRepository(String repository) {
    this.repository = repository;
  }

  /**
   * @return the canDelete
   */
  public boolean isCanDelete() {
    return canDelete;
  }

  /**
   * @param canDelete the canDelete to set
   */
  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }

  /**
   * @return the canResurrect
   */
  public boolean isCanResurrect() {
    return canResurrect;
  }

  /**
   * @param canResurrect the canResurrect to set
   */
  public void setCanResurrect(boolean canResurrect) {
    this.canResurrect = canResurrect;
  }

  /**
   * @return the rewrites
   */
  public Collection<Rewrite> getRewrites() {
    return rewrites;
  }

  /**
   * @param rewrites the rewrites to set
   */
  public void setRewrites(Collection<Rewrite> rewrites) {
    this.rewrites = rewrites;
  }

  /**
   * @return the notIncludedCount
   */
  public Integer getNotIncludedCount() {
    return notIncludedCount;
  }

  /**
   * @param notIncludedCount the notIncludedCount to set
   */
  public void setNotIncludedCount(Integer notIncludedCount) {
    this.notIncludedCount = notIncludedCount;
  }

  /**
   * @return the _type
   */
  public String get_type() {
    return _type;
  }

  /**
   * @return the _links
   */
  public Links get_links() {
    return _links;
  }

  /**
   * @param _links the _links to set
   */
  public void set_links(Links _links) {
    this._links = _links;
  }
}
