/*
 * Builds a TeamForge commit specification from one git commit. It holds the XML-escaped message
 * with author and committer lines, the commit and first-parent ids, one file-change entry per
 * changed path up to maxFilesNo, and a unified diff capped near maxDiffSize bytes. apply walks the
 * commit's tree against its first parent's tree for the file entries. computeDiff renders the same
 * comparison through a DiffFormatter writing into BoundedOutputStream, which throws once the cap
 * is passed so the diff is replaced by a notice. Any failure in apply is logged and yields null.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.annotations.TeamForgeMaxDiffSize;
import com.galroto.gerrit.annotations.TeamForgeMaxFilesNumber;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritRevCommitTransformer implements
		Function<RevCommit, PrivateApi.CommitSpecification> {
	/**
	 * Assisted-inject factory: the caller supplies the repository and push username, and the two
	 * limits are injected.
	 */
	public interface Factory {
		GerritRevCommitTransformer create(Repository repo, String username);
	}

	private static final Logger log = LoggerFactory
			.getLogger(GerritRevCommitTransformer.class);

	private final static String UTF8 = StandardCharsets.UTF_8.name();

	private final Integer maxDiffSize;

	private final Integer maxFilesNo;

	private final Repository repo;

	private final String username;

	@Inject
	GerritRevCommitTransformer(
			@TeamForgeMaxDiffSize Integer maxDiffSize,

			@TeamForgeMaxFilesNumber Integer maxFilesNo,

			@Assisted Repository repo,

			@Assisted String username) {
		this.maxDiffSize = maxDiffSize;
		this.maxFilesNo = maxFilesNo;
		this.repo = repo;
		this.username = username;
	}

	@Override
	public PrivateApi.CommitSpecification apply(RevCommit commit) {
		PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder();

		try (RevWalk rw = new RevWalk(repo); TreeWalk tw = new TreeWalk(repo)) {

			// The author field gets the push username, not the commit's author, who only appears
			// inside the comment. The parent id starts as the zero id and stays that way for root
			// commits and merges.
			builder.setComment(
					String.format("%s%n%nAuthor: %s%nCommitter: %s",
							XmlUtil.escape(commit.getFullMessage()),
							formatPersonId(commit.getAuthorIdent()),
							formatPersonId(commit.getCommitterIdent())))
					.setAuthor(username).setCommitId(commit.getName())
					.setOperation("GIT PUSH")
					.setParentId(ObjectId.zeroId().getName());

			// Merge commits keep the zero parent id and get no file entries and no diff.
			if (commit.getParentCount() > 1) {
				// don't bother explicitly diffing merges
				return builder.build();
			}

			tw.setRecursive(true);
			tw.setFilter(TreeFilter.ANY_DIFF);

			tw.addTree(commit.getTree());

			AnyObjectId ancestor;

			// The zero id marks "no parent". Both the loop below and computeDiff test for it, so a
			// root commit is compared against nothing.
			if (commit.getParentCount() == 0) {
				ancestor = ObjectId.zeroId();
			} else {
				// The parent is parsed through the local walk so that its tree is available.
				RevCommit parent = rw.parseCommit(commit.getParent(0));

				builder.setParentId(parent.getName());

				ancestor = parent.getTree();
				tw.addTree(ancestor);
			}

			int filesNumber = 0;

			// Every path is counted, but entries past the limit are skipped so the total is still
			// known. With maxFilesNo 100 and 130 paths, 100 entries are built and the operation
			// becomes "GIT PUSH(30 files not visible)".
			while (tw.next()) {
				++filesNumber;

				if (filesNumber > maxFilesNo) {
					continue;
				}

				PrivateApi.FileChangeInfo.Builder deltaBuilder = new PrivateApi.FileChangeInfo.Builder();
				deltaBuilder.setPath(tw.getPathString());

				// Tree 0 is the commit and tree 1 the parent. A zero id at an index means the path
				// is missing in that tree.
				ObjectId currentVersion = tw.getObjectId(0);
				ObjectId previousVersion;

				if (ObjectId.zeroId().equals(ancestor)) {
					previousVersion = ObjectId.zeroId();
				} else {
					previousVersion = tw.getObjectId(1);
				}

				// For a root commit previousVersion is always zero, so every path it reports is
				// marked Added.
				if (currentVersion.equals(ObjectId.zeroId())) {
					deltaBuilder.setOperation("Deleted from ")
							.setPrevBlobId(previousVersion.getName())
							.setPrevPath(tw.getPathString());
				} else if (previousVersion.equals(ObjectId.zeroId())) {
					deltaBuilder.setOperation("Added").setBlobId(
							currentVersion.getName());
				} else {
					deltaBuilder.setOperation("Modified").setBlobId(
							currentVersion.getName());
				}

				builder.addFileDelta(deltaBuilder.build());
			}

			if (filesNumber > maxFilesNo) {
				builder.setOperation(computeOperationAboveLimit(filesNumber));
			}

			// The file limit does not shorten the diff; computeDiff uses only the byte limit.
			builder.setDiff(XmlUtil.escape(computeDiff(repo, commit.getTree(),
					ancestor)));
		} catch (Throwable t) {
			log.error("Exception was thrown while commit {} data was gathered for TF commit object",
					commit.getName(), t);
			return null;
		}

		return builder.build();
	}

	/**
	 * Worked example: 1500 files with a limit of 100 skips 1400. That is above 999, so the text
	 * becomes "GIT PUSH(999+ files not visible)".
	 */
	private String computeOperationAboveLimit(int filesNumber) {
		int skippedFiles = filesNumber - maxFilesNo;

		String result = String.format("GIT PUSH(%d files not visible)",
				skippedFiles);

		if (skippedFiles > 999) {
			result = "GIT PUSH(999+ files not visible)";
		}

		return result;
	}

	/**
	 * The commit argument is a tree id. Binary files above maxDiffSize are not rendered as text,
	 * and hunks carry 3 context lines. The collected bytes are decoded as UTF-8.
	 */
	private String computeDiff(Repository repo, AnyObjectId commit,
			AnyObjectId ancestor) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BoundedOutputStream boundedOut = new BoundedOutputStream(out,
				maxDiffSize);

		try (DiffFormatter formatter = new DiffFormatter(boundedOut);
				RevWalk rw = new RevWalk(repo)) {
			formatter.setRepository(repo);
			formatter.setBinaryFileThreshold(maxDiffSize);

			List<DiffEntry> diffList;

			// With no ancestor, an EmptyTreeIterator stands in for the old side, so every file
			// appears as added.
			if (ObjectId.zeroId().equals(ancestor)) {
				diffList = formatter.scan(new EmptyTreeIterator(),
						new CanonicalTreeParser(null, rw.getObjectReader(),
								commit));
			} else {
				diffList = formatter.scan(ancestor, commit);
			}

			formatter.setContext(3);
			formatter.format(diffList);
			formatter.flush();
		} catch (BoundedOuputStreamException e) {
			return String.format(
					"Diff exceeds %s bytes, the diff content was omitted.",
					maxDiffSize);
		}

		return out.toString(UTF8);
	}

	private Object formatPersonId(PersonIdent personIdent) {
		return personIdent.getName() + " <" + personIdent.getEmailAddress()
				+ ">";
	}

	/**
	 * Counts single-byte writes; OutputStream's bulk writes fall back to write(int), so every byte
	 * is checked. The test runs before the increment: with maxCapacity 10, bytes 1 to 11 pass and
	 * the 12th throws.
	 */
	private static class BoundedOutputStream extends OutputStream {
		private long actualCapacity = 0;

		private final OutputStream out;

		private final long maxCapacity;
		
		/**
		 * One exception instance per stream is created up front and rethrown on every overflow.
		 */
		private final BoundedOuputStreamException EXCEPTION = new BoundedOuputStreamException();

		public BoundedOutputStream(OutputStream out, long maxCapacity) {
			this.out = out;

			this.maxCapacity = maxCapacity;
		}

		@Override
		public void write(int b) throws IOException {
			if (actualCapacity > maxCapacity) {
				throw EXCEPTION;
			}

			++actualCapacity;
			out.write(b);
		}
	}

	/**
	 * Unchecked so it can pass through DiffFormatter methods that only declare IOException, and be
	 * caught by type in computeDiff.
	 */
	private static class BoundedOuputStreamException extends RuntimeException {
		public BoundedOuputStreamException() {
			super("Stream boundary exceed");
		}
	}
}
