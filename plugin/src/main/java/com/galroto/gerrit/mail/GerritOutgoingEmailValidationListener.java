/*
 * Rewrites Gerrit's outgoing change emails so that the change link is accompanied by a TeamForge
 * review link. The constructor decides once whether rewriting is possible. validateOutgoingEmail
 * then sends HTML bodies to processHtmlBody and text bodies to processBody. Both read the project,
 * branch and change id from the Gerrit-* footer lines through getValue, resolve the repository
 * path with the project converter and build the TeamForge URL with formatTfUrlPart. They leave the
 * body untouched when any of these values is missing.
 */
package com.galroto.gerrit.mail;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.converters.GerritProjectToRepositoryDataConverter;
import com.galroto.gerrit.converters.ToUniqueChangeIdConverter;
import com.galroto.gerrit.providers.RepositoryData;
import com.galroto.gerrit.providers.TeamForgeCodeBrowserPathProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.gerrit.server.validators.OutgoingEmailValidationListener;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends the outgoing emails of Gerrit by adding a link to the TeamForge code review
 * next to the Gerrit change URL in the email's body.
 */

public class GerritOutgoingEmailValidationListener implements OutgoingEmailValidationListener {
    // Used to parse out the existing HTML links in the email created by Gerrit.
    private final static Pattern HREF_PATTERN = Pattern.compile("<a href=\"(.+?)\">(.+?)</a>");

    // The first %s is replaced with a URL, the second with the link text.
    private final static String HREF_TAG = "&#91;<a href=\"%s\">%s</a>&#93;";

    private final static String GERRIT = "gerrit";
    private final static String TEAMFORGE = "teamforge";
    private final static String SPACE = "&nbsp;";
    /**
     * (?s) lets .* span lines, and the greedy leading .* makes the last Gerrit-Project line win.
     * The value is taken lazily up to a newline, or up to optional whitespace and </div>, so
     * "Gerrit-Project: foo</div>" gives foo. matches() requires the whole body to fit, so a footer
     * ending with neither a newline nor </div> yields null.
     */
    private final static Pattern GERRIT_PROJECT_ID_PATTERN = Pattern.compile(
            "(?s).*Gerrit-Project:\\s*(.*?)(?:\\s*</div>|\n).*");
    private final static Pattern GERRIT_CHANGE_ID_PATTERN = Pattern.compile(
            "(?s).*Gerrit-Change-Id:\\s*(.*?)(?:\\s*</div>|\n).*");
    private final static Pattern GERRIT_BRANCH_PATTERN = Pattern.compile(
            "(?s).*Gerrit-Branch:\\s*(.*?)(?:\\s*</div>|\n).*");

    private final String gerritUrl;
    private final String tfReviewUrl;

    private final GerritProjectToRepositoryDataConverter projToRepoConverter;
    private final ToUniqueChangeIdConverter toChangeId;

    private final boolean hasCodeBrowser;

    @Inject
    public GerritOutgoingEmailValidationListener(
            @CanonicalWebUrl Provider<String> canonicalWebUrl,
            @TeamForgeUrl String tfUrl,
            TeamForgeCodeBrowserPathProvider codeBrowserPathProvider,
            GerritProjectToRepositoryDataConverter projToRepoConverter,
            ToUniqueChangeIdConverter toChangeId) {
            // Rewriting needs both the code browser path and the canonical URL. When either is
            // missing, gerritUrl stays empty and validateOutgoingEmail does nothing.
            this.hasCodeBrowser = codeBrowserPathProvider.get().isPresent() && canonicalWebUrl.get() != null;
            this.gerritUrl = hasCodeBrowser ? canonicalWebUrl.get() : "";
            String ctfPath = hasCodeBrowser ? codeBrowserPathProvider.get().get() : "";
            // The path is appended with no separator, so formatTfUrlPart produces tfUrl + ctfPath
            // + repository path + /reviews/<id>/view.
            this.tfReviewUrl = tfUrl + ctfPath;

        this.projToRepoConverter = projToRepoConverter;
        this.toChangeId = toChangeId;
    }

    @Override
    public void validateOutgoingEmail(Args args) throws ValidationException {
        if (hasCodeBrowser) {
            String gerritHeaderName = "X-Gerrit-ChangeURL";
            if (args.headers.containsKey(gerritHeaderName)) {
                // Only emails that carry the change URL header are touched. An HTML body takes
                // priority, and the text body is then left alone.
                if (args.htmlBody != null) {
                    args.htmlBody = processHtmlBody(args.htmlBody);
                } else {
                    args.body = processBody(args.body);
                }
            }
        }
    }

    /**
     * In case of an html body the first existing link gets supplemented with the TeamForge one.
     */
    private String processHtmlBody(String body) {
        Matcher matcher = HREF_PATTERN.matcher(body);
        // Only the first link in the body is rewritten, and a body without links is returned as
        // is.
        if (!matcher.find()) {
            return body;
        }

        String projectId = getProjectId(body);
        String projectPath = getProjectPath(projectId);
        String branch = getBranch(body);
        String changeId = getChangeId(body);
        if (Strings.isNullOrEmpty(projectPath) || Strings.isNullOrEmpty(branch) || Strings.isNullOrEmpty(changeId)) {
            return body;
        }

        String tfUrl = formatTfUrlPart(projectPath, projectId, branch, changeId);

        StringBuffer result = new StringBuffer();
        int index = matcher.start();
        String gerritUrl = matcher.group(1);
        // The link is replaced in place: its text is kept as plain text, followed by bracketed
        // teamforge and gerrit links, and the gerrit link reuses the original href.
        result.append(body.substring(0, index));
        result.append(matcher.group(2));
        result.append(SPACE);
        result.append(String.format(HREF_TAG, tfUrl, TEAMFORGE));
        result.append(SPACE);
        result.append(String.format(HREF_TAG, gerritUrl, GERRIT));
        result.append(body.substring(matcher.end()));

        return result.toString();
    }

    /**
     * In case of a text body the Gerrit URL line gets replaced so that the body looks like this:<br/><br/>
     *
     * text before the Gerrit URL<br/>
     * <br/>
     * TeamForge: URL to TeamForge<br/>
     * Gerrit: URL to Gerrit<br/>
     * <br/>
     * <br/>
     * text after the Gerrit URL<br/>
     */
    private String processBody(String body) {
        // Only the first occurrence of the canonical URL is used, and its line must end with a
        // newline for the rewrite to go ahead.
        int urlBegin = body.indexOf(gerritUrl);
        if (urlBegin < 0) {
            return body;
        }

        int urlEnd = body.indexOf("\n", urlBegin);
        if (urlEnd < 0) {
            return body;
        }
        // Metadata is read only from the text after the URL line, so footers before it are
        // ignored.
        String suffix = body.substring(urlEnd).trim();

        String projectId = getProjectId(suffix);
        String projectPath = getProjectPath(projectId);
        String branch = getBranch(suffix);
        String changeId = getChangeId(suffix);

        if (Strings.isNullOrEmpty(projectPath) || Strings.isNullOrEmpty(branch) || Strings.isNullOrEmpty(changeId)) {
            return body;
        }

        // Trimming and stripping one wrapping bracket pair turns "see (URL)" into "see", then the
        // two labelled URL lines, then the rest; %n emits the platform line separator.
        String prefix = formatPrefix(body.substring(0, urlBegin).trim());
        suffix = formatSuffix(suffix);

        String urlPart = formatUrlPart(body.substring(urlBegin, urlEnd).trim(), projectPath, projectId, branch,
                changeId);

        return prefix + urlPart + suffix;
    }

    private String getBranch(String body) {
        return getValue(GERRIT_BRANCH_PATTERN, body);
    }

    private String getChangeId(String body) {
        return getValue(GERRIT_CHANGE_ID_PATTERN, body);
    }

    private String formatTfUrlPart(String projectPath, String projectId, String branch, String changeId) {
        return String.format("%s%s/reviews/%s/view",
                tfReviewUrl,
                projectPath,
                toChangeId.getChangeIdForEmail(projectId, branch, changeId));
    }

    private String getProjectId(String body) {
        return getValue(GERRIT_PROJECT_ID_PATTERN, body);
    }

    /**
     * Returns null when the id is missing or the converter has no repository data, which makes
     * both callers keep the original body.
     */
    private String getProjectPath(String projectId) {
        if (Strings.isNullOrEmpty(projectId)) {
            return null;
        }

        Optional<RepositoryData> data = projToRepoConverter.convert(projectId).payload();
        return data.isPresent() ? data.get().getPath() : null;
    }

    private String formatUrlPart(String url, String projectPath, String projectId, String branch, String changeId) {
        url = removeTrailingChar(url, ")");

        String tfUrl = formatTfUrlPart(projectPath, projectId, branch, changeId);

        return String.format("TeamForge: %s%nGerrit: %s%n%n%n", tfUrl, url);
    }

    private String formatSuffix(String suffix) {
        // A closing bracket left at the start of the text after the URL line is dropped, matching
        // the opening bracket stripped from the prefix.
        return suffix.startsWith(")") ? suffix.substring(1).trim() : suffix;
    }

    private String formatPrefix(String prefix) {
        prefix = removeTrailingChar(prefix, "(");
        return String.format("%s%n%n", prefix);
    }

    private String getValue(final Pattern pattern, String body) {
        Matcher matcher = pattern.matcher(body);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    private String removeTrailingChar(String str, String ch) {
        // Removes at most one trailing character and then trims what remains.
        return str.endsWith(ch) ? str.substring(0, str.length() - 1).trim() : str;
    }
}
