package com.galroto.gerrit.meta;

import java.util.Objects;

/**
 * Class representing teamforge-repo.metadata file contents.
 */
public class TeamForgeRepoMetaData extends TeamForgeMetaData {

    private String repoId;
    private String path;
    private String title;
    private String directory;
    private String projectId;
    /**
     * Defaults to false when the key is missing from the file.
     */
    private boolean idRequiredOnCommit;
    private String projectPath;

    /**
     * Every field stays null or false until the reader fills it.
     */
    TeamForgeRepoMetaData() {
    }

    protected TeamForgeRepoMetaData(String repoId, String path, String title, String directory, String projectId,
                                    boolean idRequiredOnCommit, String projectPath) {
        this.repoId = repoId;
        this.path = path;
        this.title = title;
        this.directory = directory;
        this.projectId = projectId;
        this.idRequiredOnCommit = idRequiredOnCommit;
        this.projectPath = projectPath;
    }

    @Override
    public int hashCode() {
        // Identity rests on repoId alone. Two objects with the same repoId but different path or
        // title are equal, and two with null repoId are equal too.
        return Objects.hash(repoId);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof lets a subclass instance equal a base instance with the same repoId. hashCode
        // must stay repoId-only to match.
        if (obj instanceof TeamForgeRepoMetaData) {
            TeamForgeRepoMetaData other = (TeamForgeRepoMetaData) obj;
            return Objects.equals(repoId, other.repoId);
        }

        return false;
    }

    /**
     * Get repository id
     *
     * @return repository id
     */
    public String getRepoId() {
        return repoId;
    }

    /**
     * Get repository path
     *
     * @return repository path
     */
    public String getPath() {
        return path;
    }

    /**
     * Get repository title
     *
     * @return repository title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get repository directory
     *
     * @return repository directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Get id of TeamForge project that current repository is part of
     *
     * @return project id
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * Determines if an id is required on commit
     *
     * @return true if an id is required on commit
     */
    public boolean getIdRequiredOnCommit() {
        return idRequiredOnCommit;
    }

    /**
     * Get project path in TeamForge
     *
     * @return project path in TeamForge
     */
    public String getProjectPath() {
        return projectPath;
    }

    /**
     * The setters are package-private, so outside code can only read these values once loaded.
     */
    void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    void setPath(String path) {
        this.path = path;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setDirectory(String directory) {
        this.directory = directory;
    }

    void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    void setIdRequiredOnCommit(boolean idRequiredOnCommit) {
        this.idRequiredOnCommit = idRequiredOnCommit;
    }

    void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }
}
