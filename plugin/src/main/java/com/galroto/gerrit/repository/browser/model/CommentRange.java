/*
 * Start and end positions of a text range, each given as a line and a character offset, written in
 * start-then-end order. All four are primitive ints with no bounds or ordering checks, so an unset
 * range reads as 0,0 to 0,0 and is always serialized in full.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"startLine", "startCharacter", "endLine", "endCharacter"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class CommentRange {

    private int startLine;

    private int startCharacter;

    private int endLine;

    private int endCharacter;

    public CommentRange() {
    }

    public int getStartLine() {
        return startLine;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public int getStartCharacter() {
        return startCharacter;
    }

    public void setStartCharacter(int startCharacter) {
        this.startCharacter = startCharacter;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public int getEndCharacter() {
        return endCharacter;
    }

    public void setEndCharacter(int endCharacter) {
        this.endCharacter = endCharacter;
    }
}
