/*
 * Maps a patch-set event into the OrcReviewData sent to ORC. apply reads the change and patch set,
 * then fetches extra reviewers and files through the ReviewersAndFilesInput factory and
 * AdditionalChangeDataProvider. It also adds merge-commit entries from MergeCommitsCache. These
 * are combined in the builder with the remote id, link, summary, a generated description, and the
 * caller's status, event time and creator. The singleton holds only injected values, so apply
 * keeps no state between calls.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.GerritSshAddress;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.galroto.gerrit.providers.ReviewLinkProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.data.PatchSetAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Singleton
class PatchSetRelatedToOrcReviewData {
    
    private final String sshAddress;
    private final AdditionalChangeDataProvider changeDataProvider;
    private final ReviewersAndFilesInput.Factory rafFactory;
    private final MergeCommitsCache mergeCommitsCache;
    private final UniqueOrcChangeIdProvider changeIdProvider;
    private final ReviewLinkProvider linkProvider;
    private final String tfUrl;
    
    @Inject
    PatchSetRelatedToOrcReviewData(@GerritSshAddress String sshAddress,
            AdditionalChangeDataProvider changeDataProvider,
            ReviewersAndFilesInput.Factory rafFactory,
            MergeCommitsCache mergeCommitsCache,
            UniqueOrcChangeIdProvider changeIdProvider,
            ReviewLinkProvider linkProvider,
            @TeamForgeUrl String tfUrl) {
        this.sshAddress = sshAddress;
        this.changeDataProvider = changeDataProvider;
        this.rafFactory = rafFactory;
        this.mergeCommitsCache = mergeCommitsCache;
        this.changeIdProvider = changeIdProvider;
        this.linkProvider = linkProvider;
        this.tfUrl = tfUrl;
    }
    
    <T extends PatchSetRelatedEvent<?>> OrcReviewData apply(T input, OrcReviewData.Status status,
            String eventTime, String createdBy) {
        // The change and patch set are read through get(), so the event must carry both; status,
        // event time and creator come from the caller unchanged.
        PatchSetEvent event = input.getEvent();
        ChangeAttribute change = event.change.get();
        String repoUrl = getRepoUrl(change);
        PatchSetAttribute patchSet = event.patchSet.get();
        ReviewersAndFilesInput.ReviewersAndFiles changeData = getReviewersAndFiles(event);
        // Uploader and author are added on top of whatever reviewers the change data reports.
        List<OrcReviewData.Reviewer> reviewers = addReviewers(patchSet.uploader, patchSet.author,
                changeData.reviewers);
        List<OrcReviewData.File> files = addFiles(repoUrl, event, changeData.files);
        // Remote id and link come from providers keyed on the change, and the change subject
        // becomes the summary.
        OrcReviewData reviewData = new OrcReviewData.Builder()
                .withEventTime(eventTime)
                .withStatus(status)
                .withCreatedBy(createdBy)
                .withRemoteId(changeIdProvider.get(change))
                .withLink(linkProvider.get(change))
                .withSummary(change.subject)
                .withDscription(getDescription(event))
                .withFiles(files)
                .withReviewers(reviewers)
                .build();
        return reviewData;
    }
    
    /**
     * Name N with email e gives "N <e>", email alone gives "e", name alone gives "N", and neither
     * gives "Unknown". The email is appended first and is wrapped in angle brackets only when a
     * name will be inserted in front of it.
     */
    static String formatUsernameAndEmail(AccountAttribute account) {
        StringBuilder userEmail = new StringBuilder();
        if (!Strings.isNullOrEmpty(account.email)) {
            userEmail.append(account.email);
        }
        if (!Strings.isNullOrEmpty(account.name)) {
            if (userEmail.length() > 0) {
                userEmail.insert(0, " <").append('>');
            }
            userEmail.insert(0, account.name);
        }
        if (userEmail.length() == 0) {
            return "Unknown";
        }
        return userEmail.toString();
    }
    
    private ReviewersAndFilesInput.ReviewersAndFiles getReviewersAndFiles(PatchSetEvent event) {
        ReviewersAndFilesInput input = rafFactory.create(event);
        Optional<ReviewersAndFilesInput.ReviewersAndFiles> changeData = changeDataProvider.getData(input);
        // When the provider returns nothing, a default ReviewersAndFiles is used instead, so a
        // failed lookup does not stop the review from being built.
        return changeData.or(new ReviewersAndFilesInput.ReviewersAndFiles());
    }
    
    private List<OrcReviewData.File> addFiles(String repoUrl, PatchSetEvent event,
            List<PatchAttribute> changeFiles) {
        List<OrcReviewData.File> files = new ArrayList<>();
        String revision = event.patchSet.get().revision;
        // The first entry always stands for the commit itself, at the patch set revision with
        // "/GIT Commit" as its path.
        files.add(new OrcReviewData.File(revision, "/GIT Commit", repoUrl));
        if (!changeFiles.isEmpty()) {
            files.addAll(changeFiles.stream()
                    .map(p -> filenameToOrcFile(p.file, repoUrl, revision))
                    .collect(Collectors.toList()));
        }
        // When the cache holds a descriptor for this event, its files are added at the patch set
        // revision. Each listed commit then becomes an entry carrying its own revision.
        Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> mergeCommit = mergeCommitsCache.get(event);
        if (mergeCommit.isPresent()) {
            MergeCommitDescriptorProvider.MergeCommitDescriptor mergeCommitDescriptor = mergeCommit.get();
            files.addAll(mergeCommitDescriptor.files.stream()
                    .map(filename -> filenameToOrcFile(filename, repoUrl, revision))
                    .collect(Collectors.toList()));
            files.addAll(mergeCommitDescriptor.commits.stream()
                    .map(descriptor -> commitDescriptorToOrcFile(descriptor, repoUrl))
                    .collect(Collectors.toList()));
        }
        return files;
    }
    
    private OrcReviewData.File filenameToOrcFile(String filename, String repoUrl, String revision) {
        // Paths get a leading slash; for example, "src/A.java" becomes "/src/A.java".
        return new OrcReviewData.File(revision, "/" + filename, repoUrl);
    }
    
    private OrcReviewData.File commitDescriptorToOrcFile(ToMergeSourceCommits.CommitDescriptor descriptor,
            String repoUrl) {
        // For example, abbreviation abc1234 with header "Fix build" gives the path "/GIT Commit
        // abc1234 - Fix build".
        return new OrcReviewData.File(descriptor.revision,
                String.format("/GIT Commit %s - %s", descriptor.abbreviation, descriptor.header),
                repoUrl);
    }
    
    private List<OrcReviewData.Reviewer> addReviewers(AccountAttribute uploader, AccountAttribute author,
            List<AccountAttribute> changeReviewers) {
        // The set merges uploader and author only with each other, when Reviewer equality treats
        // them as equal. The change reviewers come first, in list order, and are not compared
        // against these two.
        Set<OrcReviewData.Reviewer> reviewers = new HashSet<>();
        reviewers.add(toReviewer(uploader));
        reviewers.add(toReviewer(author));
        List<OrcReviewData.Reviewer> result = changeReviewers.stream().map(r -> toReviewer(r))
                .collect(Collectors.toList());
        result.addAll(reviewers);
        return result;
    }
    
    private OrcReviewData.Reviewer toReviewer(AccountAttribute input) {
        // A reviewer without a username gets a null profile link. Otherwise the link is built from
        // the TeamForge base; for example, base T and username u give "T/sf/global/do/viewUser/u".
        return new OrcReviewData.Reviewer(input.email, Strings.isNullOrEmpty(input.username) ? null
                                                                               : String.format(
                                                                                       "%s/sf/global/do/viewUser/%s",
                                                                                       tfUrl,
                                                                                       input.username));
    }
    
    private String getDescription(PatchSetEvent event) {
        // For example, a non-draft change pushed to refs/heads/main and owned by N <e> reads
        // "Gerrit Change resulting out of a commit pushed to refs/heads/main owned by N <e>",
        // followed by the commit body part.
        StringBuilder description = new StringBuilder().append("Gerrit ")
                .append(event.patchSet.get().isDraft ? "Draft " : "")
                .append("Change resulting out of a commit pushed to ")
                .append(event.getRefName())
                .append(" owned by ")
                .append(formatUsernameAndEmail(event.change.get().owner))
                .append(getCommitMessageWithoutSubject(event.change.get()));
        return description.toString();
    }
    
    private String getCommitMessageWithoutSubject(ChangeAttribute change) {
        // The code relies on the message starting with the subject, so cutting subject.length()
        // characters leaves the body behind a colon. For example, subject "Fix" with message
        // "Fix\n\nMore" gives ":\n\nMore". A null or empty message adds nothing.
        return Strings.isNullOrEmpty(change.commitMessage) ? ""
                                                           : ':' + change.commitMessage.substring(
                                                                   change.subject.length());
    }
    
    private String getRepoUrl(ChangeAttribute change) {
        // Every file entry shares this repository URL; for example, address A and project p/q give
        // "A/p/q".
        return String.format("%s/%s", sshAddress, change.project);
    }
}
