package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The list is kept as passed, so the output order is whatever order the caller sorted it in.
 */
@XmlRootElement
@XmlType(propOrder = {
    "tags",
    "_type",
    "_links"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tags {
  private List<Tag> tags;
  private String _type;
  private Links _links;

  /**
   * Keyword for the type of the returned tag collection.
   */
  public static final String TYPE = "collection";

  // _type defaults to "collection", but unlike in Rewrites it has a setter and can be replaced.
  public Tags() {
    this.set_type(TYPE);
  }

  /**
   * @return the tags
   */
  public List<Tag> getTags() {
    return tags;
  }

  /**
   * @param tags the tags to set
   */
  public void setTags(List<Tag> tags) {
    this.tags = tags;
  }

  /**
   * @return the _type
   */
  public String get_type() {
    return _type;
  }

  /**
   * @param _type the _type to set
   */
  public void set_type(String _type) {
    this._type = _type;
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
