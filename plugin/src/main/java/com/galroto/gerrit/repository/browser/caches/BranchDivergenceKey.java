/*
 * Serializable cache key made of a repository and two commit SHAs. Since the SHAs are the
 * branches' current heads, a branch moving to a new commit makes a new key instead of reading an
 * old entry.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.repository.browser.model.Branch;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the persistent branch divergence cache: the repository and the head SHAs of both
 * branches, so that a moved branch gives a new key.
 */
public class BranchDivergenceKey implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Builds keys from Branch objects by reading each branch's commit SHA.
     */
    @Singleton
    public static class BranchDivergenceKeyProvider {
        public BranchDivergenceKey getDivergenceKey(String repository, Branch base, Branch compareTo) {
            // Keys are ordered: swapping base and compareTo gives a different key.
            return new BranchDivergenceKey(repository, base.getCommit().getSha(),
                    compareTo.getCommit().getSha());
        }
    }

    private final String repository;
    private final String baseId;
    private final String compareToId;

    BranchDivergenceKey(String repository, String baseId, String compareToId) {
        this.repository = repository;
        this.baseId = baseId;
        this.compareToId = compareToId;
    }

    public String getRepository() {
        return repository;
    }

    public String getBaseId() {
        return baseId;
    }

    public String getCompareToId() {
        return compareToId;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof BranchDivergenceKey)) {
            return false;
        }
        BranchDivergenceKey other = (BranchDivergenceKey) obj;
        // Objects.equals allows null fields without throwing.
        return Objects.equals(repository, other.repository) && Objects.equals(baseId, other.baseId)
                && Objects.equals(compareToId, other.compareToId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal keys hash alike.
        return Objects.hash(repository, baseId, compareToId);
    }
}
