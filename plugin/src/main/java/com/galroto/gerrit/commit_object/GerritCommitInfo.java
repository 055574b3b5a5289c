package com.galroto.gerrit.commit_object;

import com.google.gerrit.server.git.ReceiveCommits;
import com.google.gerrit.server.util.MagicBranch;

import java.util.LinkedHashSet;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Pre-validation result. commits stays null when the received commit is not the push tip, because
 * the descriptor then never sets it.
 */
public class GerritCommitInfo {

    public final boolean jumboPush;
    public final LinkedHashSet<RevCommit> commits;
    public final boolean skipValidation;

    public static class Builder {

        private boolean jumboPush;
        private LinkedHashSet<RevCommit> commits;
        private boolean skipValidation;

        /**
         * @param jumboPush the jumboPush to set
         */
        public Builder setJumboPush(boolean jumboPush) {
            this.jumboPush = jumboPush;
            return this;
        }

        /**
         * @param commits the commits to set
         */
        public Builder setCommits(LinkedHashSet<RevCommit> commits) {
            this.commits = commits;
            return this;
        }

        /**
         * Copies the jumbo flag and commits but not skipValidation, which keeps its current
         * builder value.
         */
        public Builder setFromPushInfo(GerritCommitInfo ci) {
            this.setJumboPush(ci.jumboPush);
            this.setCommits(ci.commits);
            return this;
        }

        /**
         * @param skipValidation the skipValidation to set
         */
        public Builder setSkipValidation(boolean skipValidation) {
            this.skipValidation = skipValidation;
            return this;
        }

        GerritCommitInfo build() {
            return new GerritCommitInfo(jumboPush, commits, skipValidation);
        }
    };

    public GerritCommitInfo(boolean jumboPush, LinkedHashSet<RevCommit> commits, boolean skipValidation) {
        this.jumboPush = jumboPush;
        this.commits = commits;
        this.skipValidation = skipValidation;
    }

    /**
     * A threshold of 100 gives "limit of 100 commits was exceeded".
     */
    public static String getJumboPushWarningString(int jumboPushThreshold) {
        return "\n"
                + "JUMBO PUSH detected \n"
                + "limit of " + jumboPushThreshold + " commits was exceeded\n"
                + "There is nothing to worry about as your GIT push will be processed as normal\n"
                + "but please note that the following LIMITATIONS WILL APPLY:\n"
                + "1. ONLY one Commit Object will be created as 'GIT PUSH ([number] commits)'\n"
                + "2. ONLY topmost GIT Commit ID will be created as Commit Object in TeamForge\n"
                + "3. ONLY topmost Commit Object will be associated to artifacts\n"
                + "4. ONLY topmost Commit message will be validated against TeamForge rules\n"
                + "5. ONLY topmost Commit Object will be able to generate artifact transitions\n";
    }

    public static String getJumboPushOperationString(int jumboPushNumCommits) {
        return "GIT PUSH(" + jumboPushNumCommits + " commits)";
    }

    /**
     * Selects the integration user for restricted refs (magic branches and new patch sets) and
     * the pushing user otherwise.
     * 
     * @param refName the ref being pushed
     * @param integrationUser the integration user
     * @param pushUser the user that pushed
     * @return the selected user
     */
    public static String selectPushUser(String refName, String integrationUser, String pushUser) {
        if (checkIfRestrictedRef(refName)) {
            return integrationUser;
        } else {
            return pushUser;
        }
    }

    /**
     * Checks if the refName is restricted (magic branch or new patch set ref)
     * 
     * @param refName the ref name
     * @return boolean
     */
    public static boolean checkIfRestrictedRef(String refName) {
        // matches() needs the whole ref name to fit the patch set pattern.
        return MagicBranch.isMagicBranch(refName)
                || ReceiveCommits.NEW_PATCHSET.matcher(refName).matches();
    }
}
