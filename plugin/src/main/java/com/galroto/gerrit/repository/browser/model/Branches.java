/*
 * Serializable collection of Branch entries with summary counters and links, tagged with type
 * "collection". It only holds values that callers set. The counters are boxed Integers, so an
 * unset counter is dropped from JSON output rather than shown as 0.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "branches", "notIncludedCount", "maxAhead", "maxBehind", "minAhead", "minBehind", "_type",
        "_links" })
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Branches {
	
	// The caller's list is stored by reference, so later changes to that list appear in the
	// output.
	private List<Branch> branches;
	private Integer notIncludedCount;
	// The four ahead/behind bounds are null until set and are then omitted from the output.
	private Integer maxAhead;
	private Integer maxBehind;
	private Integer minAhead;
	private Integer minBehind;
	private String _type;
	private Links _links;
	
	public static final String TYPE = "collection";
	
	public Branches() {
		this.set_type(TYPE);
	}
	
	public List<Branch> getBranches() {
		return branches;
	}
	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}
	public Integer getNotIncludedCount() {
		return notIncludedCount;
	}
	public void setNotIncludedCount(Integer notIncludedCount) {
		this.notIncludedCount = notIncludedCount;
	}
	public Integer getMaxAhead() {
		return maxAhead;
	}
	public void setMaxAhead(Integer maxAhead) {
		this.maxAhead = maxAhead;
	}
	
	public Integer getMaxBehind() {
		return maxBehind;
	}

	public void setMaxBehind(Integer maxBehind) {
		this.maxBehind = maxBehind;
	}

	public Integer getMinAhead() {
		return minAhead;
	}

	public void setMinAhead(Integer minAhead) {
		this.minAhead = minAhead;
	}

	public Integer getMinBehind() {
		return minBehind;
	}

	public void setMinBehind(Integer minBehind) {
		this.minBehind = minBehind;
	}

	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	// Unlike Branch and Commit, this returns null until links are set, so _links is omitted by
	// default.
	public Links get_links() {
		return _links;
	}
	public void set_links(Links _links) {
		this._links = _links;
	}
	
	

}
