/*
 * Authorizes a request by the first path segment after its prefix. The segment is decoded,
 * stripped of ".git" and checked with Gerrit's project control for the user. Subclasses reuse it
 * with another prefix. The static path helper is shared by the other authorizers.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.extensions.restapi.Url;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Inject;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints under 2/repos/{repo_key}/: allowed when the repository is visible to the user. What
 * the user may change there is checked by the Gerrit views the handlers call.
 */
public class RepositoryAuthorizer implements EndpointAuthorizer {
    private static final Logger LOG = LoggerFactory.getLogger(RepositoryAuthorizer.class);

    private final ProjectControl.GenericFactory controlFactory;
    private final String prefix;

    @Inject
    RepositoryAuthorizer(ProjectControl.GenericFactory controlFactory) {
        this(controlFactory, "2/repos/");
    }

    /**
     * Lets a subclass choose the prefix that precedes the project segment.
     */
    RepositoryAuthorizer(ProjectControl.GenericFactory controlFactory, String prefix) {
        this.controlFactory = controlFactory;
        this.prefix = prefix;
    }

    // Still encoded, so that a project name's encoded slashes stay inside its segment.
    static String path(UriInfo uriInfo) {
        String path = uriInfo.getPath(false);
        // Drops a leading slash so the prefix checks match both "/2/repos/…" and "2/repos/…".
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public boolean isHandledEndpoint(UriInfo uriInfo) {
        return path(uriInfo).startsWith(prefix);
    }

    @Override
    public boolean isRequestAuthorized(UriInfo uriInfo, CurrentUser user) {
        // Assumes isHandledEndpoint was true; a path shorter than the prefix would throw here.
        String rest = path(uriInfo).substring(prefix.length());
        int slash = rest.indexOf('/');
        // Splitting happens before decoding. For example, "2/repos/team%2Fapp.git/branches" gives
        // "team%2Fapp.git", which decodes to "team/app.git" and is checked as "team/app".
        return isVisible(Url.decode(slash < 0 ? rest : rest.substring(0, slash)), user);
    }

    boolean isVisible(String repoKey, CurrentUser user) {
        // Paths like "2/repos/" or "2/repos//branches" give an empty key and are refused.
        if (repoKey.isEmpty()) {
            return false;
        }
        try {
            Project.NameKey name = new Project.NameKey(ProjectUtil.stripGitSuffix(repoKey));
            return controlFactory.controlFor(name, user).isVisible();
        } catch (NoSuchProjectException e) {
            return false;
        } catch (IOException e) {
            // A repository read error is logged and the request is denied rather than failed.
            LOG.error("Cannot check visibility of {}", repoKey, e);
            return false;
        }
    }
}
