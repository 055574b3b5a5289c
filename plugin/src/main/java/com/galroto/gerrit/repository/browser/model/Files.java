/*
 * Collects the files of a listing together with line totals and per-file extremes of lines added
 * and deleted, for JSON or XML output. The constructor presets _type to "collection". Every other
 * field starts null, so a caller sets only the figures it computes and the rest are dropped from
 * JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement() @XmlType(propOrder = {"files", "notIncludedCount", "insertions", "deletions", "minFileLinesAdded",
        "minFileLinesDeleted", "maxFileLinesAdded", "maxFileLinesDeleted", "conflicted", "_type",
        "_links"}) @JsonInclude(JsonInclude.Include.NON_NULL) public class Files {

    private List<File> files;

    // Boxed, so null drops the field from JSON while an explicit 0 is still written.
    private Integer notIncludedCount;

    // insertions and deletions are Integer totals, whereas the per-file minimum and maximum values
    // below are Long. The two groups are set independently, and nothing here checks that they
    // agree.
    private Integer insertions;

    private Integer deletions;

    // Nothing here computes these four values. For example, a caller seeing files with 3, 10 and 7
    // added lines would set the minimum to 3 and the maximum to 10.
    private Long minFileLinesAdded;

    private Long minFileLinesDeleted;

    private Long maxFileLinesAdded;

    private Long maxFileLinesDeleted;

    // Boxed Boolean, so it is written to JSON only when a caller sets it, whether true or false.
    private Boolean conflicted;

    private String _type;

    private Links _links;

    public static final String TYPE = "collection";

    public Files() {
        this.set_type(TYPE);
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public Integer getNotIncludedCount() {
        return notIncludedCount;
    }

    public void setNotIncludedCount(Integer notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public Integer getInsertions() {
        return insertions;
    }

    public void setInsertions(Integer insertions) {
        this.insertions = insertions;
    }

    public Integer getDeletions() {
        return deletions;
    }

    public void setDeletions(Integer deletions) {
        this.deletions = deletions;
    }

    public Long getMinFileLinesAdded() {
        return minFileLinesAdded;
    }

    public void setMinFileLinesAdded(Long minFileLinesAdded) {
        this.minFileLinesAdded = minFileLinesAdded;
    }

    public Long getMinFileLinesDeleted() {
        return minFileLinesDeleted;
    }

    public void setMinFileLinesDeleted(Long minFileLinesDeleted) {
        this.minFileLinesDeleted = minFileLinesDeleted;
    }

    public Long getMaxFileLinesAdded() {
        return maxFileLinesAdded;
    }

    public void setMaxFileLinesAdded(Long maxFileLinesAdded) {
        this.maxFileLinesAdded = maxFileLinesAdded;
    }

    public Long getMaxFileLinesDeleted() {
        return maxFileLinesDeleted;
    }

    public void setMaxFileLinesDeleted(Long maxFileLinesDeleted) {
        this.maxFileLinesDeleted = maxFileLinesDeleted;
    }

    public Boolean getConflicted() {
        return conflicted;
    }

    public void setConflicted(Boolean conflicted) {
        this.conflicted = conflicted;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public Links get_links() {
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
