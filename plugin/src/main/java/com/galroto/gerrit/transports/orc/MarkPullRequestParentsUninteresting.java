package com.galroto.gerrit.transports.orc;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jgit.revwalk.FooterKey;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * For merge commits carrying a Pull-Request-For footer, marks all parents except the first one
 * as uninteresting in the walk, and rejects commits that were skipped that way.
 *
 */
class MarkPullRequestParentsUninteresting implements Predicate<RevCommit> {

    private static final Logger LOG = LoggerFactory.getLogger(MarkPullRequestParentsUninteresting.class);
    private static final FooterKey FOOTER = new FooterKey("Pull-Request-For");

    private final RevWalk walk;
    /**
     * Names of the parents already marked. The set persists across test calls, so one instance
     * belongs to exactly one walk.
     */
    private final Set<String> parentsToSkip;

    @Inject
    MarkPullRequestParentsUninteresting(@Assisted RevWalk walk) {
        this.walk = walk;
        parentsToSkip = new HashSet<>();
    }

    @Override
    public boolean test(RevCommit input) {
        if (input == null) {
            return false;
        } else if (parentsToSkip.contains(input.getName())) {
            return false;
        } else if (input.getParentCount() < 2) {
            // only merge commits can bring in pull request parents
            return true;
        }
        try {
            // The body must be parsed before footers are read; otherwise getFooterLines has no
            // message to scan.
            walk.parseBody(input);
            List<String> footerLines = input.getFooterLines(FOOTER);
            if (footerLines != null && !footerLines.isEmpty()) {
                RevCommit[] parents = input.getParents();

                // ignore the 1st parent, mark the rest
                for (RevCommit parent : Arrays.stream(parents).skip(1).collect(Collectors.toList())) {
                    walk.markUninteresting(parent);
                    parentsToSkip.add(parent.getName());
                }
            }
            // The merge commit itself is kept whether or not it carries the footer.
            return true;
        } catch (IOException e) {
            // If reading the commit fails, it is logged and rejected.
            LOG.info("Exception was thrown while Pull Request {} was examined", input.getName(), e);
        }
        return false;
    }

    interface Factory {

        MarkPullRequestParentsUninteresting create(RevWalk walk);
    }
}
