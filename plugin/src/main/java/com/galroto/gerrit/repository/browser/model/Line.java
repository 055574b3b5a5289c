/*
 * One line of file content with the commit it is attributed to, its original path and its line
 * number. The JGit RevCommit is held for server-side use but ignored by Jackson, leaving only its
 * id string in the output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

@XmlType(propOrder = {"commit", "line", "origPath", "lineNum"}) @JsonIgnoreProperties("revCommit") @JsonInclude(JsonInclude.Include.NON_NULL) public class Line {

    private RevCommit revCommit;

    private String commit;

    private String line;

    private String origPath;

    private int lineNum;

    public Line() {

    }

    // commit is filled from revCommit.getName(), the hex object id, only when revCommit is
    // non-null; otherwise it stays null and is left out of JSON.
    public Line(RevCommit revCommit, int lineNum, String line) {
        this.revCommit = revCommit;
        this.line = line;
        this.lineNum = lineNum;
        if (revCommit != null) {
            this.commit = revCommit.getName();
        }
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getOrigPath() {
        return origPath;
    }

    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public RevCommit getRevCommit() {
        return revCommit;
    }
}
