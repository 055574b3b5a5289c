/*
 * Holds a submit type name, the list of available submit types and a fixed "submit_type" marker
 * for XML and JSON output, where null fields are left out. Both constructors fill the available
 * types from SubmitTypeHelper, and the no-argument one leaves name null, so it is omitted until
 * setName is called.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.rest.SubmitTypeHelper;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of SubmitType
 *
 */
@XmlRootElement
@XmlType()
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitType {

  public String name;
  public List<String> availableTypes;
  public String _type;

  public SubmitType() {
    this.name = null;
    this.availableTypes = SubmitTypeHelper.getAvailableTypes();
    this._type = "submit_type";
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param availableTypes the availableTypes to set
   */
  public void setAvailableTypes(List<String> availableTypes) {
    this.availableTypes = availableTypes;
  }

  /**
   * @param type the _type to set
   */
  public void set_type(String type) {
    this._type = type;
  }

  public SubmitType(com.google.gerrit.extensions.client.SubmitType submitType) {
    // Stores the enum constant's declared name; a null submitType throws NullPointerException
    // here.
    this.name = submitType.name();
    this.availableTypes = SubmitTypeHelper.getAvailableTypes();
    this._type = "submit_type";
  }
}
