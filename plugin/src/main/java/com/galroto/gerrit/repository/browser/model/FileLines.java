/*
 * Carries the lines of one file at a given commit, optionally with the commits those lines come
 * from, plus the charset used to decode it. The constructor presets _type to "blame"; callers
 * producing a plain listing must switch it to TYPE_FILE_LINES with set_type.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement() @XmlType(propOrder = {"requestedRefspecAndPath", "commit", "lines", "commits", "encoding",
        "unencodableMimeType", "_type"}) @JsonInclude(JsonInclude.Include.NON_NULL) public class FileLines {

    private ParsedPath requestedRefspecAndPath;

    private String commit;

    private List<Line> lines;

    private List<Commit> commits;

    private String encoding;

    private String unencodableMimeType;

    private String _type;

    public static final String TYPE_BLAME = "blame";

    public static final String TYPE_FILE_LINES = "file_lines";

    public FileLines() {
        this.set_type(TYPE_BLAME);
    }

    public ParsedPath getRequestedRefspecAndPath() {
        return requestedRefspecAndPath;
    }

    public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
        this.requestedRefspecAndPath = requestedRefspecAndPath;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    // Creates the list on first access, so addCommit works before any setCommits, and JSON output
    // gets an empty array rather than dropping the field. A setCommits(null) lasts only until the
    // next read.
    public List<Commit> getCommits() {
        if(commits == null){
            commits = new ArrayList<Commit>();
        }
        return commits;
    }

    // Goes through getCommits rather than the field so the list exists before adding. It appends
    // to whatever list setCommits supplied, which must therefore be mutable.
    public void addCommit(Commit c) {
        getCommits().add(c);
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getUnencodableMimeType() {
        return unencodableMimeType;
    }

    public void setUnencodableMimeType(String unencodableMimeType) {
        this.unencodableMimeType = unencodableMimeType;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
