/*
 * Pairs a JGit RevCommit with a failure message string, both passed to the only constructor.
 * Either part may be null, and a null one is left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

@XmlType(propOrder = {"commit", "failureMessage"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class MergeCommit {

    private RevCommit commit;

    private String failureMessage;

    // The only constructor takes arguments. JAXB and default Jackson binding need a no-argument
    // constructor to create instances from input, so they cannot build this class that way.
    public MergeCommit(RevCommit commit, String failureMessage) {
        this.commit = commit;
        this.failureMessage = failureMessage;
    }

    public RevCommit getCommit() {
        return commit;
    }

    public void setCommit(RevCommit commit) {
        this.commit = commit;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }
}
