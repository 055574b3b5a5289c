/*
 * Describes a repository category with an id, a display name, whether it supports pull requests,
 * and its branch specs. It can be built empty and filled field by field, built from explicit
 * values, or derived from an access-rights RepoCategory, whose name becomes the id and drives the
 * other derived fields.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.StringUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "name", "supportsPullRequest", "branchSpec", "_type" })
@JsonInclude(JsonInclude.Include.NON_NULL) public class RepoCategory {

    private static final String PULL_REQUEST = "pull_request";

    public static final String TYPE = "category";

    private String id;

    private String name;

    private boolean supportsPullRequest;

    private Set<BranchSpec> branchSpec;

    private String _type;

    public RepoCategory() {
        this._type = TYPE;
    }

    // The id is the source name, and the display name comes from
    // StringUtils.variableCaseToTitleCaseWithSpaces applied to it. supportsPullRequest is true
    // when the id starts with "pull_request", so "pull_request_review" gives true and "release"
    // gives false. A null name fails with NullPointerException no later than the startsWith check.
    public RepoCategory(com.galroto.gerrit.accessrights.RepoCategory repoCategory, Set<BranchSpec> branchSpec) {
        this.id = repoCategory.getName();
        this.name = StringUtils.variableCaseToTitleCaseWithSpaces(id);
        this.supportsPullRequest = id.startsWith(PULL_REQUEST);
        this.branchSpec = branchSpec;
        this._type = RepoCategory.TYPE;
    }

    public RepoCategory(String id, String name, boolean supportsPullRequest, Set<BranchSpec> branchSpec) {
        this.id = id;
        this.name = name;
        this.supportsPullRequest = supportsPullRequest;
        this.branchSpec = branchSpec;
        this._type = TYPE;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String type) {
        this._type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportsPullRequest() {
        return supportsPullRequest;
    }

    public void setSupportsPullRequest(boolean supportsPullRequest) {
        this.supportsPullRequest = supportsPullRequest;
    }

    public Set<BranchSpec> getBranchSpec() {
        return branchSpec;
    }

    public void setBranchSpec(Set<BranchSpec> branchSpec) {
        this.branchSpec = branchSpec;
    }

}
