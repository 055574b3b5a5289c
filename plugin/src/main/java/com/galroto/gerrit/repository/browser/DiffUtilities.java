/*
 * Turns Gerrit diff data and JGit-generated unified diffs into lists of DiffLine rows for either a
 * unified or a side-by-side view, and caps how many changed rows a response may contain.
 * getCommitDiff resolves refspecs and has JGit format a patch. getDiffLinesForChangedFile then
 * walks its hunks and pulls the line text from the supplied FileLines. getDiff instead builds rows
 * from a Gerrit DiffInfo, hiding unchanged lines beyond the context limit as "gap" rows. Both
 * paths end in getDiffLines, which pairs adjacent removal and addition runs and adds
 * character-level IntralineDiff segments through DiffMatchPatch.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.DiffLine;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.FileLines;
import com.galroto.gerrit.repository.browser.model.IntralineDiff;
import com.galroto.gerrit.repository.browser.model.Line;
import com.google.gerrit.extensions.common.DiffInfo;
import com.google.gerrit.extensions.common.DiffInfo.ContentEntry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;

/**
 * This class contains some utility methods for generating and parsing diffs
 *
 */
@Singleton
public class DiffUtilities {

	/**
	 * Used only by the public getCommitDiff, to open the repository for a key and to resolve
	 * refspecs to object ids.
	 */
	private final Utilities utilities;

	@Inject
	DiffUtilities(Utilities utilities) {
		this.utilities = utilities;
	}

	/**
	 * This method checks total number of additions and deletions in a diff.
	 * If the limit is 0, then no limit will be applied.
	 * If the limit is unspecified or negative, then the default limit of 1000 will be applied.
	 * @param diffLines
	 * @param limit
	 * @param username
	 * @param repository
	 * @throws AppException
	 */
	public static void validateDiffSize(DiffLines diffLines, Integer limit, String username, String repository)
			throws AppException {
		// Wraps the single file in a list with no Change, so the developer message names that
		// file.
		List<DiffLines> diffs = new ArrayList<DiffLines>();
		diffs.add(diffLines);
		validateDiffSize(diffs, limit, username, repository, null);
	}

	/**
	 * This method checks total number of additions and deletions in one or more diffs.
	 * If the limit is 0, then no limit will be applied.
	 * If the limit is unspecified or negative, then the default limit of 1000 will be applied.
	 * @param diffs
	 * @param limit
	 * @param username
	 * @param repository
	 * @param change
	 * @throws AppException
	 */
	public static void validateDiffSize(List<DiffLines> diffs, Integer limit, String username, String repository,
			Change change) throws AppException {
		// A null or negative limit becomes 1000, and any other value is used as given; e.g. null
		// gives 1000, -5 gives 1000, 250 gives 250.
		int maxAdditionsAndDeletions = (limit == null || limit < 0) ? 1000 : limit;
		// An effective limit of 0 skips counting entirely.
		if (maxAdditionsAndDeletions == 0) return;
		int additionsAndDeletionsCount = 0;
		for (DiffLines diffLines: diffs) {
			// Files with no rows and the "/COMMIT_MSG" entry never count towards the limit.
			if (diffLines.getDiffLines() == null
					|| "/COMMIT_MSG".equals(diffLines.getFilename())) continue;
			for (DiffLine diffLine: diffLines.getDiffLines()) {
				// A unified row is one removed or one added line, so it counts once.
				if ("udiff-add".equals(diffLine.getKind()) || "udiff-remove".equals(diffLine.getKind())) {
					additionsAndDeletionsCount++;
				}
				else {
					// A side-by-side row counts once per populated side. A row holding both a left
					// and a right line counts 2. Intraline lists are checked too, because
					// setIntraLineDiffs and getConsolidatedDiffLines swap a side's text for its
					// idiff list.
					if ("sdiff".equals(diffLine.getKind())) {
						if (diffLine.getTextLeft() != null) additionsAndDeletionsCount++;
						if (diffLine.getTextRight() != null) additionsAndDeletionsCount++;
						if (diffLine.getIdiffLeft() != null) additionsAndDeletionsCount++;
						if (diffLine.getIdiffRight() != null) additionsAndDeletionsCount++;
					}
				}
			}
		}
		// Only a count strictly above the limit fails; e.g. with limit 1000, exactly 1000 changed
		// lines passes and 1001 throws a 400 "DiffTooLarge".
		if (additionsAndDeletionsCount > maxAdditionsAndDeletions) {
			AppException exception = new AppException(Response.Status.BAD_REQUEST.getStatusCode(), "DiffTooLarge", "Total additions and deletions (" +
					additionsAndDeletionsCount + ") is greater than the diff size limit (" + maxAdditionsAndDeletions + ")", null, null);
			StringBuilder sb = new StringBuilder("username=" + username + ", repository=" + repository + ", file=");
			// The file part of the developer message depends on the input. With several files it
			// is a file count, or the review number when a Change is given. With one file it is
			// that file's name.
			if (diffs.size() > 1) {
				if (change == null) {
					sb.append("combined diff for " + diffs.size() + " files");
				}
				else {
					sb.append("all files for review #" + change.getNumber());
				}
			}
			else {
				sb.append(diffs.get(0).getFilename());
			}
			sb.append(", limit=" + maxAdditionsAndDeletions);
			// The "(default)" marker is added whenever the effective limit equals 1000, whether it
			// came from the fallback or was passed explicitly.
			if (maxAdditionsAndDeletions == 1000) sb.append(" (default)");
			sb.append(", size=" + additionsAndDeletionsCount);
			exception.setDeveloperMessage(sb.toString());
			exception.setLogMessage(true);
			throw exception;
		}
	}

	/**
	 * Takes a DiffInfo object and returns a list of DiffLine objects representing that diff.
	 *
	 * @param diffContextLines
	 * @param defaultDiffContextLines
	 * @param sideBySide
	 * @param diffInfo
	 * @param ignoreWhiteSpace
	 * @throws AppException
	 */
	public List<DiffLine> getDiff(String diffContextLines, int defaultDiffContextLines, boolean sideBySide, DiffInfo diffInfo,
			String ignoreWhiteSpace)
					throws AppException {
		// Rows are appended in file order; lineA and lineB are 1-based running line numbers for
		// the old and new side, incremented before each use.
		List<DiffLine> diffLineList = new ArrayList<DiffLine>();

		int contextLines = getContextLines(diffContextLines, defaultDiffContextLines);

		int lineA = 0;
		int lineB = 0;
		// Counts entries as they are visited so each ab block knows whether it is the first or
		// last entry, which decides whether its leading or trailing lines can be context.
		int contentCount = 0;

		/*
		 * If user has requested diff with ignoring whitespace, merge entries marked as common (whitespace-only
		 * changes) and consecutive unchanged content into a single ab entry.
		 */
		if (ignoreWhiteSpace != null && !"none".equals(ignoreWhiteSpace)) {
			// Merged entries are collected here and removed after the loop, because removing them
			// inside the index-based loop would shift later indices.
			List<ContentEntry> removalList = new ArrayList<ContentEntry>();
			// The ab entry that later whitespace-only or unchanged entries are folded into; a real
			// change entry resets it to null, ending the run.
			ContentEntry previousAb = null;
			for (int i = 0; i < diffInfo.content.size(); i++) {
				ContentEntry content = diffInfo.content.get(i);
				// A common entry has lines that differ only in whitespace; its a lines are kept as
				// the shared text and its b lines are dropped.
				if (Boolean.TRUE.equals(content.common)) {
					boolean contentUpdated = false;
					if (previousAb != null) {
						previousAb.ab.addAll(content.a);
						contentUpdated = true;
					}
					// With no earlier ab entry to extend, the lines are prepended to the following
					// entry if that one is an ab block.
					if (!contentUpdated && i < diffInfo.content.size()-1) {
						ContentEntry nextContent = diffInfo.content.get(i+1);
						if (nextContent.ab != null) {
							nextContent.ab.addAll(0, content.a);
							contentUpdated = true;
						}
					}
					if (contentUpdated) {
						removalList.add(content);
					} else {
						// If neither neighbour can absorb it, the entry turns itself into an ab
						// block and becomes the target for later merges. Example: [ab(3),
						// common(1), ab(2), change] becomes [ab(6), change].
						content.ab = content.a;
						content.a = null;
						content.b = null;
						previousAb = content;
					}
				} else if (content.ab != null) {
					if (previousAb != null) {
						previousAb.ab.addAll(content.ab);
						removalList.add(content);
					} else {
						previousAb = content;
					}
				} else {
					// An entry with a or b lines breaks the run, so unchanged text is never merged
					// across a real change.
					previousAb = null;
				}
			}
			if (!removalList.isEmpty()) diffInfo.content.removeAll(removalList);
		}

		for (ContentEntry content: diffInfo.content) {
			contentCount++;
			boolean lastContentEntry = (contentCount == diffInfo.content.size());
			// A replaced block in side-by-side mode pairs a[i] with b[i] on one row. If b is
			// shorter, the remaining rows have only a left side; extra b lines become right-only
			// rows below.
			if (sideBySide && content.a != null && content.b != null) {
				for (int i=0; i<content.a.size(); i++) {
					lineA++;
					DiffLine diffLine = new DiffLine();
					diffLine.setKind("sdiff");
					diffLine.setLineNumLeft(lineA);
					diffLine.setTextLeft(content.a.get(i));

					if (content.b.size() > i) {
						lineB++;
						diffLine.setLineNumRight(lineB);
						diffLine.setTextRight(content.b.get(i));
					}
					diffLineList.add(diffLine);
				}
				if (content.b.size() > content.a.size()) {
					for (int i=content.a.size(); i<content.b.size(); i++) {
						lineB++;
						DiffLine diffLine = new DiffLine();
						diffLine.setKind("sdiff");
						diffLine.setLineNumRight(lineB);
						diffLine.setTextRight(content.b.get(i));
						diffLineList.add(diffLine);
					}
				}
			} else {
				// Reached in unified mode, or in side-by-side mode when only one side has lines;
				// removed lines come first so they precede additions within an entry.
				if (content.a != null) {
					for (String a: content.a) {
						lineA++;
						DiffLine diffLine = new DiffLine();
						diffLine.setLineNumLeft(lineA);
						if (sideBySide) {
							diffLine.setKind("sdiff");
							diffLine.setTextLeft(a);
						}
						else {
							diffLine.setKind("udiff-remove");
							diffLine.setText(a);
						}
						diffLineList.add(diffLine);
					}
				}
				// Unchanged lines become context rows only within contextLines of a change; the
				// rest collapse into gap rows. leftFirst and rightFirst hold the first hidden line
				// numbers, with 0 meaning no gap is open.
				if (content.ab != null) {
					int abCount = 0;
					int leftFirst = 0;
					int rightFirst = 0;
					for (String ab: content.ab) {
						lineA++;
						lineB++;
						abCount++;

						/*
						 * If contextLines set to -1, treat as retrieving all context. Otherwise check if this
						 * line is within contextLines of a preceding or following change.
						 */
						boolean isContext = contextLines == -1 ? true :
							((content.a != null || contentCount != 1) && abCount <= contextLines ||
							(content.b != null || !lastContentEntry) && abCount > content.ab.size()-contextLines);

						if (isContext) {
							if (leftFirst > 0 && !lastContentEntry) {
								DiffLine diffLine = new DiffLine();
								diffLine.setKind("gap");
								diffLine.setLineNumLeftFirst(leftFirst);
								diffLine.setLineNumLeftLast(lineA-1);
								diffLine.setLineNumRightFirst(rightFirst);
								diffLine.setLineNumRightLast(lineB-1);
								diffLineList.add(diffLine);
								leftFirst = 0;
								rightFirst = 0;
							}
							DiffLine diffLine = new DiffLine();
							diffLine.setKind("context");
							diffLine.setLineNumLeft(lineA);
							diffLine.setLineNumRight(lineB);
							diffLine.setText(ab);
							diffLineList.add(diffLine);
						} else {
							// Zero can mark "no gap" safely because line numbers start at 1.
							if (leftFirst==0) leftFirst = lineA;
							if (rightFirst==0) rightFirst = lineB;
						}
					}
					// Hidden lines at the end of the block become a gap ending at the current line
					// numbers, e.g. an unchanged tail after the last change.
					if (leftFirst > 0) {
						DiffLine diffLine = new DiffLine();
						diffLine.setKind("gap");
						diffLine.setLineNumLeftFirst(leftFirst);
						diffLine.setLineNumLeftLast(lineA);
						diffLine.setLineNumRightFirst(rightFirst);
						diffLine.setLineNumRightLast(lineB);
						diffLineList.add(diffLine);
					}
				}
				if (content.b != null) {
					for (String b: content.b) {
						lineB++;
						DiffLine diffLine = new DiffLine();
						diffLine.setLineNumRight(lineB);
						if (sideBySide) {
							diffLine.setKind("sdiff");
							diffLine.setTextRight(b);
						}
						else {
							diffLine.setKind("udiff-add");
							diffLine.setText(b);
						}
						diffLineList.add(diffLine);
					}
				}
			}
		}

		// Side-by-side rows already pair old and new lines, so intraline detail is added row by
		// row. diffTimeout 0 lets DiffMatchPatch run without a time limit.
		if (sideBySide) {
			DiffMatchPatch dmp = new DiffMatchPatch();
			dmp.diffTimeout = 0;

			for (DiffLine diffLine: diffLineList) {
				if (diffLine.getKind().equals("sdiff") &&
						diffLine.getTextLeft() != null &&
						diffLine.getTextRight() != null) {
					setIntraLineDiffs(diffLine, dmp);
				}
			}
		} else {
			// Unified rows are separate removals and additions, so runs of them are paired and
			// single replacements get intraline detail.
			diffLineList = getDiffLines(diffLineList, false);
		}
		return diffLineList;
	}

	/**
	 * Takes a specific commit (required), and a second commit to diff against (optional), and returns a Diff object
	 * containing the diff of the commit against its parent, or the diff between the second commit and the first commit.
	 *
	 * @param repoKey
	 * @param refspec
	 * @param refspec2
	 * @param path
	 * @param diffContextLines
	 * @param defaultDiffContextLines
	 * @param ignoreWhitespace
	 * @throws AppException
	 * @throws IOException
	 */
	public Diff getCommitDiff(String repoKey, String refspec, String refspec2, String path,
			String diffContextLines, int defaultDiffContextLines, String ignoreWhitespace) throws AppException, IOException {

		// The context value is parsed before the repository is opened, so a malformed number fails
		// with 400 without touching the repository.
		int contextLines = getContextLines(diffContextLines, defaultDiffContextLines);

		// Both the repository and the walk are closed when the diff is returned or an exception
		// escapes.
		try (Repository repository = utilities.getRepository(repoKey)) {
			try (RevWalk walk = new RevWalk(repository)) {
				ObjectId refId = utilities.resolveRefspec(repository, refspec);
				// An unresolvable refspec becomes a 404 "InvalidRefspec".
				if (refId == null) throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
						refspec + " could not be resolved", null, null);
				RevCommit revCommit = walk.parseCommit(refId);
				// With one refspec the commit is diffed against its first parent, or against an
				// empty tree for a root commit.
				if (refspec2 == null) {
					return getCommitDiff(repository, revCommit, path, contextLines, ignoreWhitespace);
				}
				else {
					refId = utilities.resolveRefspec(repository, refspec2);
					if (refId == null) throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "InvalidRefspec",
							refspec2 + " could not be resolved", null, null);
					RevCommit revCommit2 = walk.parseCommit(refId);
					// The second refspec is the base (old side) and the first is the new side, so
					// the result shows the changes from refspec2 to refspec.
					return getDiff(repository, revCommit2, revCommit, path, contextLines, ignoreWhitespace);
				}
			}
		}
	}

	/**
	 * An explicit string always wins, even a negative one; the default applies only when no string
	 * is given and it is not -1. Examples: (null, 5) gives 5, ("2", 5) gives 2, (null, -1) gives
	 * -1 (unlimited), and ("x", 5) throws a 400 "InvalidNumeric".
	 */
	public int getContextLines(String diffContextLines, int defaultDiffContextLines) throws AppException {
		// Determine context lines shown in diff. Default is -1, which means no limit.
		int contextLines = -1;
		if (diffContextLines != null) {
			try {
				contextLines = Integer.parseInt(diffContextLines);
			} catch (Exception e) {
				throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(), "InvalidNumeric",
						"Invalid diff_context_lines: " + diffContextLines, e.getMessage(), null);
			}
		}
		else if (defaultDiffContextLines != -1) {
			contextLines = defaultDiffContextLines;
		}
		return contextLines;
	}

	/**
	 * This method generates and returns a set of diff lines for a changed file. In order to do this, it relies on
	 * three sets of information:<br/><br/>
	 *
	 * 1) The diff for the file which was changed. This diff does not contain the entire contents of the file, but only
	 * a subset surrounding the lines which have changed. However, it does identify the line numbers which are changed or
	 * added, and where any gaps in the code are located.<br/><br/>
	 *
	 * 2) The lines of the file on the left side, from which removed lines are taken.<br/><br/>
	 *
	 * 3) The lines of the file on the right side, from which added and context lines are taken.
	 *
	 * @param sideBySide
	 * @param blameRight
	 * @param blameLeft
	 * @param diff
	 * @throws IOException
	 */
	List<DiffLine> getDiffLinesForChangedFile(boolean sideBySide, FileLines blameRight, FileLines blameLeft, Diff diff)
			throws IOException {
		// Parse diff information
		try (InputStream is = new ByteArrayInputStream(diff.getBytes());
				BufferedReader diffReader = new BufferedReader(new InputStreamReader(is));) {
			// Header lines before the first hunk must be ignored, so row parsing starts only after
			// an "@@" line has been seen.
			boolean processing = false;
			String line = null;
			// left and right are the next line numbers on each side; lastLeft and lastRight are
			// the last line numbers emitted, used to size the gaps between hunks and at the end.
			int left = 0;
			int right = 0;
			int lastLeft = 0;
			int lastRight = 0;
			List<DiffLine> diffLineList = new ArrayList<DiffLine>();

			while ((line = diffReader.readLine()) != null) {
				// Reads each side's start line from the hunk header. For "@@ -10,7 +12,8 @@",
				// substring(4, plus-1) is "10,7", giving left=10, and substring(plus+1, at-1) is
				// "12,8", giving right=12.
				if (line.startsWith("@@ -")) {
					int plus = line.indexOf("+");
					int at = line.lastIndexOf("@@");
					left = Integer.parseInt(line.substring(4, plus-1).split(",")[0]);
					right = Integer.parseInt(line.substring(plus+1, at-1).split(",")[0]);
					// Lines skipped since the last emitted line become a gap; e.g. with nothing
					// emitted yet and a hunk at -10/+12, the gap covers left 1..9 and right 1..11.
					if (left > lastLeft + 1 || right > lastRight + 1) {
						DiffLine diffLine = new DiffLine();
						diffLine.setKind("gap");
						diffLine.setLineNumLeftFirst(lastLeft + 1);
						diffLine.setLineNumLeftLast(left-1);
						diffLine.setLineNumRightFirst(lastRight + 1);
						diffLine.setLineNumRightLast(right-1);
						diffLineList.add(diffLine);
					}
					processing = true;
					continue;
				}
				// Lines with any other prefix, such as git's "\ No newline at end of file" marker,
				// are skipped.
				if (processing) {
					if (line.startsWith("+") || line.startsWith("-") || line.startsWith(" ")) {
						DiffLine diffLine = new DiffLine();
						if (line.startsWith("-")) {
							diffLine.setLineNumLeft(left);
							if (sideBySide) {
								diffLine.setKind("sdiff");
								// Row text comes from the FileLines, not from the patch, indexed
								// left-1 because hunk line numbers are 1-based.
								diffLine.setTextLeft(blameLeft.getLines().get(left-1).getLine());
							}
							else {
								diffLine.setKind("udiff-remove");
								diffLine.setText(blameLeft.getLines().get(left-1).getLine());
							}
							lastLeft = left;
							left++;
						}
						else if (line.startsWith("+")) {
							diffLine.setLineNumRight(right);
							if (sideBySide) {
								diffLine.setKind("sdiff");
								diffLine.setTextRight(blameRight.getLines().get(right-1).getLine());
							}
							else {
								diffLine.setKind("udiff-add");
								diffLine.setText(blameRight.getLines().get(right-1).getLine());
							}
							lastRight = right;
							right++;
						}
						else {
							// Context rows take their text from the right side, since the lines
							// are identical on both sides.
							diffLine.setKind("context");
							diffLine.setLineNumLeft(left);
							diffLine.setLineNumRight(right);
							diffLine.setText(blameRight.getLines().get(right-1).getLine());
							lastLeft = left;
							lastRight = right;
							left++;
							right++;
						}
						diffLineList.add(diffLine);
					}
				}
			}

			// Adds a gap for any lines after the last hunk up to each file's end. A null blameLeft
			// skips this step, while blameRight is then read without a check.
			if (blameLeft != null && (lastLeft < blameLeft.getLines().size() || lastRight  < blameRight.getLines().size())) {
				DiffLine diffLine = new DiffLine();
				diffLine.setKind("gap");
				diffLine.setLineNumLeftFirst(lastLeft+1);
				diffLine.setLineNumLeftLast(blameLeft.getLines().size());
				diffLine.setLineNumRightFirst(lastRight+1);
				diffLine.setLineNumRightLast(blameRight.getLines().size());
				diffLineList.add(diffLine);
			}
			// Adjacent removal and addition runs are paired and given intraline detail before
			// returning.
			diffLineList = getDiffLines(diffLineList, sideBySide);
			return diffLineList;
		}
	}

	/**
	 * Turns an entire file into diff lines by simply taking the blame for the right side of the diff and turning
	 * all the lines into add diff lines.
	 *
	 * @param sideBySide
	 * @param blameRight
	 */
	List<DiffLine> getDiffLinesForAddedFile(boolean sideBySide, FileLines blameRight) {
		// Line numbers come from each FileLines entry rather than a counter, so they follow
		// whatever numbering the blame carries.
		List<DiffLine> diffLineList = new ArrayList<DiffLine>();
		for (Line line: blameRight.getLines()) {
			DiffLine diffLine = new DiffLine();
			diffLine.setLineNumRight(line.getLineNum());
			if (sideBySide) {
				diffLine.setKind("sdiff");
				diffLine.setTextRight(line.getLine());
			}
			else {
				diffLine.setKind("udiff-add");
				diffLine.setText(line.getLine());
			}
			diffLineList.add(diffLine);
		}
		return diffLineList;
	}

	/**
	 * Turns an entire file into diff lines by simply taking the blame for the left side of the diff and turning
	 * all the lines into remove diff lines.
	 *
	 * @param sideBySide
	 * @param blameLeft
	 */
	List<DiffLine> getDifflinesForDeletedFile(boolean sideBySide, FileLines blameLeft) {
		// Mirrors getDiffLinesForAddedFile, but every line goes to the left side as a removal.
		List<DiffLine> diffLineList = new ArrayList<DiffLine>();
		for (Line line: blameLeft.getLines()) {
			DiffLine diffLine = new DiffLine();
			diffLine.setLineNumLeft(line.getLineNum());
			if (sideBySide) {
				diffLine.setKind("sdiff");
				diffLine.setTextLeft(line.getLine());
			}
			else {
				diffLine.setKind("udiff-remove");
				diffLine.setText(line.getLine());
			}
			diffLineList.add(diffLine);
		}
		return diffLineList;
	}

	/**
	 * Builds the diff lines for a submodule, showing the old and new commit SHAs as the removed and added lines.
	 *
	 * @param oldSha
	 * @param newSha
	 * @param sideBySide
	 */
	DiffLines getSubmoduleDiff(String oldSha, String newSha, boolean sideBySide) {
		Integer one = 1;
		DiffLines diffLines = new DiffLines();
		List<DiffLine> diffLineList = new ArrayList<DiffLine>();
		// Equal SHAs produce an empty row list. A null oldSha (a newly added submodule) produces
		// only the new-side row, while a null newSha still produces a right-side row with null
		// text.
		if (oldSha == null || newSha == null || !newSha.equals(oldSha)) {
			if (sideBySide) {
				DiffLine diffLine = new DiffLine();
				diffLine.setKind("sdiff");
				diffLine.setLineNumRight(one);
				diffLine.setTextRight(newSha);
				if (oldSha != null) {
					diffLine.setLineNumLeft(one);
					diffLine.setTextLeft(oldSha);
				}
				diffLineList.add(diffLine);
			}
			else {
				if (oldSha != null) {
					DiffLine diffLine = new DiffLine();
					diffLine.setKind("udiff-remove");
					diffLine.setLineNumLeft(one);
					diffLine.setText(oldSha);
					diffLineList.add(diffLine);
				}
				DiffLine diffLine = new DiffLine();
				diffLine.setKind("udiff-add");
				diffLine.setLineNumRight(one);
				diffLine.setText(newSha);
				diffLineList.add(diffLine);
			}
		}
		diffLines.setDiffLines(diffLineList);
		return diffLines;
	}

	/**
	 * Runs a small state machine. Removals, or left-only side-by-side rows, collect while no
	 * addition has been seen. Additions, or right-only rows, collect only after at least one
	 * removal. Any other row flushes the collected run through getConsolidatedDiffLines and is
	 * then emitted itself. As a result, an addition with no preceding removal, and a removal
	 * arriving after additions, pass through unpaired.
	 */
	private List<DiffLine> getDiffLines(List<DiffLine> diffLineList, boolean sideBySide) {
		List<DiffLine> diffLines = new ArrayList<DiffLine>();
		DiffMatchPatch dmp = new DiffMatchPatch();
		dmp.diffTimeout = 0;

		List<DiffLine> removeList = new ArrayList<DiffLine>();
		List<DiffLine> addList = new ArrayList<DiffLine>();
		for (DiffLine diffLine: diffLineList) {
			if (addList.size() == 0 &&
					(diffLine.getKind().equals("udiff-remove") ||
					(diffLine.getKind().equals("sdiff") && diffLine.getLineNumRight() == null))) {
				removeList.add(diffLine);
			} else if (removeList.size() > 0 &&
					(diffLine.getKind().equals("udiff-add") ||
					(diffLine.getKind().equals("sdiff") && diffLine.getLineNumLeft() == null))) {
				addList.add(diffLine);
			} else {
				if (removeList.size() > 0 || addList.size() > 0) {
					for (DiffLine consolidatedDiffLine: getConsolidatedDiffLines(removeList, addList, sideBySide, dmp)) {
						diffLines.add(consolidatedDiffLine);
					}
				}
				diffLines.add(diffLine);
				removeList.clear();
				addList.clear();
			}
		}

		// A run that reaches the end of the list has no following row to trigger it, so it is
		// flushed here.
		if (removeList.size() > 0 || addList.size() > 0) {
			for (DiffLine diffLine: getConsolidatedDiffLines(removeList, addList, sideBySide, dmp)) {
				diffLines.add(diffLine);
			}
		}

		return diffLines;
	}

	/**
	 * The right-side segment list is always built from matches and insertions. The line is
	 * rewritten only if equal characters are at least the deleted characters and the right text is
	 * longer than five times the segment count. For example, 3 segments need at least 16
	 * characters. Otherwise both texts stay as plain strings.
	 */
	private void setIntraLineDiffs(DiffLine diffLine, DiffMatchPatch dmp) {
		List<DiffMatchPatch.Diff> difference = dmp.diffMain(diffLine.getTextLeft(), diffLine.getTextRight(), false);
		List<IntralineDiff> idiffLeftList = new ArrayList<IntralineDiff>();
		List<IntralineDiff> idiffRightList = new ArrayList<IntralineDiff>();

		int equalTotal = 0;
		int deleteTotal = 0;
		for (DiffMatchPatch.Diff diff: difference) {
			if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
				equalTotal += diff.text.length();
				IntralineDiff idiff = new IntralineDiff();
				idiff.setKind("match");
				idiff.setText(diff.text);
				idiffRightList.add(idiff);
			} else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
				deleteTotal += diff.text.length();
			} else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
				IntralineDiff idiff = new IntralineDiff();
				idiff.setKind("change");
				idiff.setText(diff.text);
				idiffRightList.add(idiff);
			}
		}

		if (equalTotal >= deleteTotal && diffLine.getTextRight().length() > difference.size() * 5) {
			for (DiffMatchPatch.Diff diff: difference) {
				if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
					IntralineDiff idiff = new IntralineDiff();
					idiff.setKind("match");
					idiff.setText(diff.text);
					idiffLeftList.add(idiff);
				} else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
					IntralineDiff idiff = new IntralineDiff();
					idiff.setKind("change");
					idiff.setText(diff.text);
					idiffLeftList.add(idiff);
				}
			}
			// The plain texts are nulled so the row carries only segment lists; validateDiffSize
			// counts those idiff fields in their place.
			diffLine.setIdiffLeft(idiffLeftList);
			diffLine.setTextLeft(null);
			diffLine.setIdiffRight(idiffRightList);
			diffLine.setTextRight(null);
		}
	}

	private Diff getCommitDiff(Repository repository, RevCommit commit, String path, int contextLines,
			String ignoreWhitespace) throws MissingObjectException, IncorrectObjectTypeException, IOException {
		// A null base makes getDiff fall back to the commit's first parent.
		return getDiff(repository, null, commit, path, contextLines, ignoreWhitespace);
	}

	private Diff getDiff(Repository repository, RevCommit baseCommit, RevCommit commit, String path, int contextLines,
			String ignoreWhitespace) throws MissingObjectException, IncorrectObjectTypeException, IOException {
		String oldPath = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		RawTextComparator cmp;
		// Only "none", "all" and "trailing" are accepted. Any other value throws
		// InvalidParameterException rather than an AppException.
		if (ignoreWhitespace != null && !"none".equals(ignoreWhitespace)) {
			if ("all".equals(ignoreWhitespace)) cmp = RawTextComparator.WS_IGNORE_ALL;
			else if ("trailing".equals(ignoreWhitespace)) cmp = RawTextComparator.WS_IGNORE_TRAILING;
			else throw new InvalidParameterException("ignore_whitespace must be 'none', 'all' or 'trailing'.");
		}
		else {
			cmp = RawTextComparator.DEFAULT;
		}
		try (DiffFormatter df = new DiffFormatter(os)) {
			df.setRepository(repository);
			df.setDiffComparator(cmp);
			// With rename detection on, a renamed file's entry has a different old path, which is
			// reported back through oldPath.
			df.setDetectRenames(true);
			RevTree commitTree = commit.getTree();
			RevTree baseTree = null;
			// Without an explicit base the first parent's tree is used. A root commit has no
			// parent, so baseTree stays null and the empty-tree scan shows every file as added.
			if (baseCommit == null) {
				if (commit.getParentCount() > 0) {
					try (RevWalk rw = new RevWalk(repository)) {
						RevCommit parent = rw.parseCommit(commit.getParent(0).getId());
						baseTree = parent.getTree();
					}
				}
			}
			else {
				baseTree = baseCommit.getTree();
			}
			List<DiffEntry> diffEntries;
			if (baseTree == null) {
				try (ObjectReader reader = repository.newObjectReader()) {
					AbstractTreeIterator newTreeIter = new CanonicalTreeParser(null, reader, commitTree);
					diffEntries = df.scan(new EmptyTreeIterator(), newTreeIter);
				}
			}
			else {
				diffEntries = df.scan(baseTree, commitTree);
			}
			// The context width is set after scanning but before formatting; -1 leaves JGit's
			// default context.
			if (contextLines != -1) df.setContext(contextLines);
			// With no path every changed file is formatted. Otherwise only the first entry whose
			// new path matches case-insensitively is formatted, and its old path is recorded.
			if (path == null || path.length() == 0) {
				df.format(diffEntries);
			}
			else {
				for (DiffEntry diffEntry : diffEntries) {
					if (diffEntry.getNewPath().equalsIgnoreCase(path)) {
						df.format(diffEntry);
						oldPath = diffEntry.getOldPath();
						break;
					}
				}
			}
			byte[] diff = os.toByteArray();

			df.flush();
			// When no path was given or nothing matched, the requested path is returned as the old
			// path, and the diff bytes may then be empty.
			if (oldPath == null) oldPath = path;
			return new Diff(diff, oldPath);
		}
	}

	/**
	 * Intraline detail is attempted only for exactly one removal and one addition. It uses the
	 * same threshold as setIntraLineDiffs. Side-by-side, the pair merges into one row carrying
	 * only segment lists. Unified, both rows are kept with their text replaced by segment lists.
	 * If the threshold fails, the method falls through to plain pairing.
	 */
	private List<DiffLine> getConsolidatedDiffLines(List<DiffLine> removeList, List<DiffLine> addList, boolean sideBySide,
			DiffMatchPatch dmp) {
		List<DiffLine> consolidatedLines = new ArrayList<DiffLine>();
		if (removeList.size() == 1 && addList.size() == 1) {
			DiffLine removeLine = removeList.get(0);
			DiffLine addLine = addList.get(0);
			String removeText = null;
			String addText = null;
			if (sideBySide) {
				removeText = removeLine.getTextLeft();
				addText = addLine.getTextRight();
			}
			else {
				removeText = removeLine.getText();
				addText = addLine.getText();
			}
			List<DiffMatchPatch.Diff> difference = dmp.diffMain(removeText, addText, false);
			List<IntralineDiff> idiffLeftList = new ArrayList<IntralineDiff>();
			List<IntralineDiff> idiffRightList = new ArrayList<IntralineDiff>();

			int equalTotal = 0;
			int deleteTotal = 0;
			for (DiffMatchPatch.Diff diff: difference) {
				if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
					equalTotal += diff.text.length();
					IntralineDiff idiff = new IntralineDiff();
					idiff.setKind("match");
					idiff.setText(diff.text);
					idiffRightList.add(idiff);
				} else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
					deleteTotal += diff.text.length();
				} else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
					IntralineDiff idiff = new IntralineDiff();
					idiff.setKind("change");
					idiff.setText(diff.text);
					idiffRightList.add(idiff);
				}
			}

			if (equalTotal >= deleteTotal && addText.length() > difference.size() * 5) {
				for (DiffMatchPatch.Diff diff: difference) {
					if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
						IntralineDiff idiff = new IntralineDiff();
						idiff.setKind("match");
						idiff.setText(diff.text);
						idiffLeftList.add(idiff);
					} else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
						IntralineDiff idiff = new IntralineDiff();
						idiff.setKind("change");
						idiff.setText(diff.text);
						idiffLeftList.add(idiff);
					}
				}
				if (sideBySide) {
					DiffLine consolidatedLine = new DiffLine();
					consolidatedLine.setIdiffLeft(idiffLeftList);
					consolidatedLine.setIdiffRight(idiffRightList);
					consolidatedLine.setKind("sdiff");
					consolidatedLine.setLineNumLeft(removeLine.getLineNumLeft());
					consolidatedLine.setLineNumRight(addLine.getLineNumRight());
					consolidatedLines.add(consolidatedLine);
				}
				else {
					removeLine.setText(null);
					removeLine.setIdiff(idiffLeftList);
					consolidatedLines.add(removeLine);
					addLine.setText(null);
					addLine.setIdiff(idiffRightList);
					consolidatedLines.add(addLine);
				}
				return consolidatedLines;
			}
		}

		// Side-by-side pairs the first min(removals, additions) lines into shared rows and appends
		// the rest unpaired. For example, 3 removals and 1 addition give a row (r1, a1) followed
		// by r2 and r3. In unified mode blockLength stays 0, so all removals and then all
		// additions are returned unchanged.
		int blockLength = 0;
		if (sideBySide) {
			blockLength = (removeList.size() > addList.size()) ? addList.size() : removeList.size();
			if (blockLength > 0) {
				for (int i=0; i<blockLength; i++) {
					DiffLine removeLine = removeList.get(i);
					DiffLine addLine = addList.get(i);
					DiffLine consolidatedLine = new DiffLine();
					consolidatedLine.setKind("sdiff");
					consolidatedLine.setLineNumLeft(removeLine.getLineNumLeft());
					consolidatedLine.setLineNumRight(addLine.getLineNumRight());
					consolidatedLine.setTextLeft(removeLine.getTextLeft());
					consolidatedLine.setTextRight(addLine.getTextRight());
					consolidatedLines.add(consolidatedLine);
				}
			}
		}
		if (removeList.size() > blockLength) {
			for (int i=blockLength; i<removeList.size(); i++) {
				consolidatedLines.add(removeList.get(i));
			}
		}
		if (addList.size() > blockLength) {
			for (int i=blockLength; i<addList.size(); i++) {
				consolidatedLines.add(addList.get(i));
			}
		}
		return consolidatedLines;
	}

}
