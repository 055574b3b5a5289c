/*
 * Names a JGit repository for output, tagged "repository", with optional links. The constructor
 * derives the name either from a DFS description or from the directory name, and the wrapped JGit
 * repository itself is excluded from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.internal.storage.dfs.DfsRepository;

@XmlRootElement
@XmlType(propOrder = {"name", "_type", "_links"})
@JsonIgnoreProperties({"repository"})
@JsonInclude(JsonInclude.Include.NON_NULL) public class Repository {

    private org.eclipse.jgit.lib.Repository repository;

    private String name;

    private String _type;

    private Links _links;

    public static final String TYPE = "repository";

    public Repository() {
        this.set_type(TYPE);
    }

    // The repository key as used in the URLs: the directory name without the ".git" suffix, or
    // the name of a repository kept in a DFS store.
    public Repository(org.eclipse.jgit.lib.Repository repository) {
        // Runs the default constructor so _type is set before the name is worked out.
        this();
        this.repository = repository;
        if (repository instanceof DfsRepository) {
            this.name = ((DfsRepository) repository).getDescription().getRepositoryName();
        } else {
            String dir = repository.getDirectory().getName();
            // Strips a trailing ".git": "tools.git" has length 9, so substring(0, 5) gives
            // "tools"; a directory without the suffix keeps its full name.
            this.name = dir.endsWith(".git") ? dir.substring(0, dir.length() - 4) : dir;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Unlike Reference, Tree and others, links are not created here on demand, so they stay null
    // and are omitted until set_links is called.
    public Links get_links() {
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
