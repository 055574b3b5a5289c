package com.galroto.gerrit.meta;

/**
 * Writable class representing teamforge-repo.metadata file content.
 */
public class TeamForgeProjectMetaDataWritable extends TeamForgeProjectMetaData {

    /**
     * Set id of linked TeamForge application id that the current project is referencing to.
     *
     * @param projectLinkedAppId application id
     */
    @Override
    public void setProjectLinkedAppId(String projectLinkedAppId) {
        // Adds no behavior. The value is stored by the parent setter as given, including null or
        // empty.
        super.setProjectLinkedAppId(projectLinkedAppId);
    }
}
