package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * The ignored properties keep the JGit objects and the raw Date out of the JSON. Only the string
 * and model fields are serialized.
 */
@XmlRootElement
@XmlType(propOrder = {
    "name",
    "fullName",
    "tagDate",
    "tag",
    "commit",
    "note",
    "noteWarning",
    "canDelete",
    "_type",
    "_links"
})
@JsonIgnoreProperties({"repository","revTag","date","ref","revCommit"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tag implements Comparable<Tag> {
  private Repository repository;
  private RevTag revTag;
  private Date date;
  private Ref ref;
  private String name;
  private String fullName;
  private TagDetail tag;
  private String tagDate;
  private Note note;
  private String noteWarning;
  private Boolean canDelete;
  private RevCommit revCommit;
  private Commit commit;
  private String _type;
  private Links _links;
  private Utilities utilities;

  /**
   * Keyword for the type of the returned tag.
   */
  public static final String TYPE = "tag";

  /**
   * Create a new empty, well-initialized tag instance.
   */
  public Tag() {
    set_type(TYPE);
  }

  /**
   * Create a new instance based on the provided information got from JGit.
   * @param repository JGit's instance to access the actual Git repository.
   * @param ref the reference.
   * @param baseUrl the base URL used to access this Gerrit instance.
   * @param repoKey the requested repository key within the current Gerrit
   *                  instance.
   * @param fullCommit if true, the full commit details are loaded, otherwise
   *                   only the SHA.
   * @param utilities helper used to build commits and encode names.
   */
  public Tag(Repository repository, Ref ref, String baseUrl, String repoKey,
      boolean fullCommit, Utilities utilities) {
    // this() sets _type. repository and ref must be assigned before parseCommit, because it reads
    // both.
    this();
    this.repository = repository;
    this.ref = ref;
    this.utilities = utilities;
    // This has to run before getName. It fills revTag and revCommit, which the name lookup and the
    // commit block below rely on.
    this.revCommit = parseCommit();
    this.name = getName(false, false);
    this.fullName = getName(true, false);
    // If the ref cannot be read or does not peel to a commit, commit stays null.
    if (this.revCommit != null) {
      if (fullCommit) {
        this.commit = utilities.getCommit(baseUrl, repoKey, this.revCommit,
            false);
      } else {
        // Without fullCommit, only the SHA is filled in, and the committer details stay null.
        this.commit = new Commit();
        this.commit.setSha(this.revCommit.getId().getName());
      }
    }
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the fullName
   */
  public String getFullName() {
    return fullName;
  }

  /**
   * @param fullName the fullName to set
   */
  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  /**
   * @return the tagDate
   */
  public String getTagDate() {
    // The first value computed is cached. If there is no tagger date, the committer date is used
    // when available, otherwise null is returned. Later changes to tag do not refresh the cached value.
    if (this.tagDate == null) {
      if (this.tag != null && this.tag.getTagger() != null
          && this.tag.getTagger().getDate() != null) {
        this.tagDate = this.tag.getTagger().getDate();
      } else if (this.commit != null && this.commit.getCommitter() != null) {
        this.tagDate = this.commit.getCommitter().getDate();
      }
    }
    return this.tagDate;
  }

  /**
   * @param tagDate the tagDate to set
   */
  public void setTagDate(String tagDate) {
    this.tagDate = tagDate;
  }

  /**
   * @return the tag
   */
  public TagDetail getTag() {
    return tag;
  }

  /**
   * @param tag the tag to set
   */
  public void setTag(TagDetail tag) {
    this.tag = tag;
  }

  /**
   * @return the note
   */
  public Note getNote() {
    return this.note;
  }

  /**
   * @param note the note to set
   */
  public void setNote(Note note) {
    this.note = note;
  }

  /**
   * @return the noteWarning
   */
  public String getNoteWarning() {
    return this.noteWarning;
  }

  /**
   * @param noteWarning the noteWarning to set
   */
  public void setNoteWarning(String noteWarning) {
    this.noteWarning = noteWarning;
  }

  /**
   * @return the canDelete
   */
  public Boolean getCanDelete() {
    return canDelete;
  }

  /**
   * @param canDelete the canDelete to set
   */
  public void setCanDelete(Boolean canDelete) {
    this.canDelete = canDelete;
  }

  /**
   * Configure the tag detail information based on the information available
   * within this tag object.
   * @param baseUrl the base URL used to access this Gerrit instance.
   * @param repoKey the requested repository key within the current Gerrit
   *                  instance.
   * @param note the note added to the tag, null if not available.
   * @param noteWarning if the note exists but cannot be read, specify a
   *                    warning message, otherwise null.
   */
  public void setTagDetail(String baseUrl, String repoKey, Note note,
      String noteWarning) {
    this.setNote(note);
    this.setNoteWarning(noteWarning);

    // Only annotated tags get a TagDetail. For lightweight tags, revTag is null and tag stays
    // unset.
    if (this.revTag != null) {
      this.tag = new TagDetail();
      this.tag.setMessage(this.revTag.getFullMessage());
      this.tag.setTag(this.getName());
      Person tagger = new Person();
      // This assumes the annotation carries a tagger identity, because its date, email and name
      // are all read from it.
      tagger.setDate(utilities.getUtcDateString(
          this.revTag.getTaggerIdent()));
      tagger.setEmail(this.revTag.getTaggerIdent().getEmailAddress());
      tagger.setName(this.revTag.getTaggerIdent().getName());
      this.tag.setTagger(tagger);
      // For an annotated tag, the ref points at the annotation object, so this is the tag object's
      // SHA and not the commit's SHA.
      this.tag.setSha(this.ref.getObjectId().getName());
      // Paths are appended directly, so baseUrl is expected to end with "/".
      tag.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey +
          "/tag-by-sha/" + this.ref.getObjectId().getName() + "/"));
      GitObject object = new GitObject();
      // object records the peeled commit. If peeling found no commit, it records the tag object
      // itself instead.
      if (this.revCommit == null) {
        object.setSha(this.ref.getObjectId().getName());
        object.setType("tag");
      } else {
        object.setSha(this.revCommit.getId().getName());
        object.setType("commit");
      }
      object.get_links().setSelf(new Link(
          baseUrl + "repos/" + repoKey + "/commits/" + object.getSha() +
          "/"));
      this.tag.setObject(object);
    }
  }

  /**
   * @return the commit
   */
  public Commit getCommit() {
    return commit;
  }

  /**
   * @param commit the commit to set
   */
  public void setCommit(Commit commit) {
    this.commit = commit;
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
    // This is created lazily so callers can add links without a null check. Because the getter
    // never returns null, _links always appears in the output.
    if (this._links == null) {
      this._links = new Links();
    }
    return _links;
  }

  /**
   * @param _links the _links to set
   */
  public void set_links(Links _links) {
    this._links = _links;
  }

  /**
   * Retrieve the JGit tag annotation for the tag, if any.
   */
  public RevTag getRevTag() {
    return this.revTag;
  }

  @JsonIgnore
  public Date getDate() {
    // The first value is cached. The order is tagger time, then committer time, then the epoch.
    // This way compareTo never sees a null date.
    if (this.date == null) {
      if (this.revTag != null && this.revTag.getTaggerIdent() != null) {
        this.date = this.revTag.getTaggerIdent().getWhen();
      } else if (this.revCommit != null &&
          this.revCommit.getCommitterIdent() != null) {
        this.date = this.revCommit.getCommitterIdent().getWhen();
      } else {
        this.date = new Date(0);
      }
    }
    return date;
  }

  /**
   * Calculate the commit that the tag refers to and return it.
   *
   * @return the available commit, null if not available.
   */
  private RevCommit parseCommit() {
    // The object is resolved at most once. Later calls return the cached commit, or null.
    if (this.revCommit == null) {
      try (RevWalk rw = new RevWalk(repository)) {
        // Get a commit from the possible tag ref
        RevObject any = rw.parseAny(this.ref.getObjectId());
        if (any instanceof RevTag) {
          this.revTag = (RevTag)any;
          // peel follows chains of tags down to the first object that is not a tag, so a tag of a
          // tag still reaches its commit.
          RevObject o = rw.peel(any);
          if (o instanceof RevCommit) {
            this.revCommit = (RevCommit)rw.peel(any);
          }
        } else if (any instanceof RevCommit) {
          this.revCommit = (RevCommit)any;
        }
      } catch (IOException ioex) {
      }
    }
    return this.revCommit;
  }

  /**
   * Return the name of the tag.
   * @param full if to return full tag name if true, short form otherwise.
   * @param encode if to encode the name for safe used within URLs and return
   *               that instead.
   * @return the name according to the full/short requested form and encoded
   *         or not, null if not tag and revision is not linked.
   */
  private String getName(boolean full, boolean encode) {
    String tagName = null;
    // Check if there is a RevTag object.
    if (this.revTag != null) {
      tagName = full ? "refs/tags/" + this.revTag.getTagName() :
          this.revTag.getTagName();
    }
    // Having the ref also allows us to get the actual verbatim name of the
    // tag.
    if (this.ref != null) {
      // When both are present, the ref name overrides the annotation's name. For example,
      // "refs/tags/v1.0" gives "v1.0" in short form.
      tagName = full ? this.ref.getName() :
          Repository.shortenRefName(this.ref.getName());
    }
    // If we don't have a tag name, just quit.
    if (tagName == null) {
      return null;
    }
    // If we want to encode the tag name, just go for it.
    if (encode) {
      tagName = utilities.encode(tagName);
    }
    return tagName;
  }

  // The arguments are reversed, so the sort puts the newest first. Tags with the same date compare
  // as equal.
  @Override
  public int compareTo(Tag compareTo) {
    return compareTo.getDate().compareTo(this.getDate());
  }
}
