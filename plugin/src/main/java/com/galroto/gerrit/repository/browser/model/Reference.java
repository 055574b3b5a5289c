/*
 * Turns a JGit ref and the object it points at into an output bean: the short name, the full ref
 * name, and a GitObject with the object's sha and type string. The JGit Ref and RevObject are kept
 * alongside but hidden from JSON, and compareTo uses the RevObject to order refs by time.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;

@XmlRootElement
@XmlType(propOrder = {"name", "ref", "object", "_type", "_links"})
@JsonIgnoreProperties({"jgitRef", "revObject", "referencedObjectType"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Reference implements Comparable<Reference> {

    private String name;

    private String ref;

    private GitObject object;

    private org.eclipse.jgit.lib.Ref jgitRef;

    private RevObject revObject;

    private String _type;

    private Links _links;

    public static final String TYPE = "reference";

    public Reference() {
        this.set_type(TYPE);
    }

    // ref and object must not be null; this() runs first so _type is set, and Constants.typeString
    // turns the numeric type into text such as "commit" or "tag".
    public Reference(String name, org.eclipse.jgit.lib.Ref ref, RevObject object) {
        this();
        this.name = name;
        this.ref = ref.getName();
        this.jgitRef = ref;
        this.revObject = object;
        this.object = new GitObject();
        this.object.setSha(object.getName());
        this.object.setType(Constants.typeString(object.getType()));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public GitObject getObject() {
        return object;
    }

    public void setObject(GitObject object) {
        this.object = object;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on first use, so that callers can set a link right after construction.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }

    public int getReferencedObjectType() {
        return revObject.getType();
    }

    // Orders by the time of the commit or tag the ref points at, then by name, so that a reversed
    // sort lists the newest first.
    @Override
    public int compareTo(Reference other) {
        int c = Long.compare(time(revObject), time(other.revObject));
        // A null name compares as the text "null" instead of throwing.
        return c != 0 ? c : String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    private static long time(RevObject object) {
        if (object instanceof RevCommit) {
            // Commit time is in seconds, and times 1000L gives milliseconds like the tagger's
            // Date: 1,700,000 s becomes 1,700,000,000 ms, and the long literal keeps the int from
            // overflowing.
            return ((RevCommit) object).getCommitTime() * 1000L;
        }
        if (object instanceof RevTag) {
            PersonIdent tagger = ((RevTag) object).getTaggerIdent();
            // No tagger, or an object that is neither a commit nor a tag (null included), counts
            // as time 0 and sorts first.
            return tagger == null ? 0 : tagger.getWhen().getTime();
        }
        return 0;
    }
}
