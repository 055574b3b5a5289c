/*
 * Re-declares setRepoId, delegating unchanged to the parent's setter.
 */
package com.galroto.gerrit.meta;

class TeamForgeRepoMetaDataWritable extends TeamForgeRepoMetaData {
    @Override
    public void setRepoId(String repoId) {
        super.setRepoId(repoId);
    }
}
