/*
 * A servlet that turns a request carrying TeamForge SSO parameters into a Gerrit web session and
 * then redirects to Gerrit's gitweb with the same query minus those parameters. doGet answers 401
 * when no SSO parameters are present and 404 when no TeamForge auth backend is registered.
 * Otherwise it lets that backend authenticate the request and logs the user in through
 * AccountManager and the WebSession. Authentication and account failures end in 403, and only a
 * completed login reaches the redirect.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.UserDataCache;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.httpd.WebSession;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.AuthResult;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.AuthException;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single sign-on from TeamForge into Gerrit's GitWeb: the request carries the TeamForge SSO
 * parameters (sfUsername and sfLoginToken, or the session "us"); the user they name is logged in
 * to Gerrit and sent on to GitWeb with the remaining parameters, e.g.
 * {@code gitweb-sso?p=repo.git;a=summary&sfUsername=..&sfLoginToken=..} leads to
 * Gerrit's {@code <canonical web URL>gitweb?p=repo.git;a=summary}.
 */
@Singleton
public class TeamForgeGitWebSso extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(TeamForgeGitWebSso.class);
    /**
     * The parameter names removed from the query before the redirect, matched exactly and
     * case-sensitively.
     */
    private static final List<String> SSO_PARAMETERS = Arrays.asList("sfUsername", "sfLoginToken", "us");

    private final DynamicSet<AuthBackend> authBackends;
    private final DynamicItem<WebSession> webSession;
    private final AccountManager accountManager;
    private final UserDataCache userDataCache;
    private final Provider<String> canonicalWebUrl;

    @Inject
    TeamForgeGitWebSso(DynamicSet<AuthBackend> authBackends,
                       DynamicItem<WebSession> webSession,
                       AccountManager accountManager,
                       UserDataCache userDataCache,
                       @CanonicalWebUrl Provider<String> canonicalWebUrl) {
        this.authBackends = authBackends;
        this.webSession = webSession;
        this.accountManager = accountManager;
        this.userDataCache = userDataCache;
        this.canonicalWebUrl = canonicalWebUrl;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        HttpAuthRequest authRequest = new HttpAuthRequest(req, null, null);
        // Either a username or a session is enough to try; when both are empty or null there is
        // nothing to authenticate with.
        if (Strings.isNullOrEmpty(TeamForgeAuthBackend.getSsoUsername(authRequest))
                && Strings.isNullOrEmpty(TeamForgeAuthBackend.getSsoSession(authRequest))) {
            rsp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "TeamForge single sign-on parameters are missing");
            return;
        }
        AuthBackend teamForge = findTeamForgeBackend();
        if (teamForge == null) {
            rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "TeamForge single sign-on is not available here");
            return;
        }
        try {
            AuthUser user = teamForge.authenticate(authRequest);
            // The key is parsed from the backend's user UUID, so the Gerrit account is tied to the
            // external id that the backend issues.
            AuthRequest login = new AuthRequest(ExternalId.Key.parse(user.getUUID().uuid()));
            login.setUserName(user.getUsername());
            // A new account gets the full name and e-mail TeamForge holds, as AccountCreator's do.
            Optional<UserSoapDO> data = userDataCache.get(user.getUsername());
            if (data.isPresent()) {
                login.setDisplayName(data.get().getFullName());
                login.setEmailAddress(data.get().getEmail());
            }
            // The backend has already checked the credentials, so AccountManager must not
            // authenticate again; it only finds or creates the account and returns the result for
            // the session.
            login.setSkipAuthentication(true);
            AuthResult result = accountManager.authenticate(login);
            // false means the login is not remembered beyond the browser session.
            webSession.get().login(result, false);
        } catch (AuthException e) {
            // A refusal from TeamForge is an expected outcome, so only its message is logged, at
            // info level. Other runtime exceptions are not caught and leave doGet.
            LOG.info("TeamForge single sign-on into GitWeb refused: {}", e.getMessage());
            rsp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (AccountException e) {
            LOG.error("Cannot log TeamForge user into Gerrit", e);
            rsp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Reached only after a successful login. For example,
        // p=repo.git;a=summary&sfUsername=u&sfLoginToken=t redirects to the canonical URL followed
        // by gitweb?p=repo.git;a=summary.
        rsp.sendRedirect(canonicalWebUrl.get() + "gitweb" + gitWebQuery(req.getQueryString()));
    }

    private AuthBackend findTeamForgeBackend() {
        // Returns the first backend whose domain equals TeamForgeRealm.DOMAIN, or null when none
        // matches.
        for (AuthBackend backend : authBackends) {
            if (TeamForgeRealm.DOMAIN.equals(backend.getDomain())) {
                return backend;
            }
        }
        return null;
    }

    /** The query without the SSO parameters; GitWeb separates its own with ';' as well as '&'. */
    private static String gitWebQuery(String query) {
        if (query == null) {
            return "";
        }
        StringBuilder kept = new StringBuilder();
        // The query is split on & only. For the piece p=repo.git;a=summary the name is p, taken up
        // to the first = or ;, and the whole piece is kept or dropped on that name alone, so a
        // later ;us=... inside the same piece stays.
        for (String param : query.split("&")) {
            String name = param.split("[=;]", 2)[0];
            // Empty pieces, such as those left by &&, are skipped. The first kept piece gets ? and
            // later ones get &, so a query made only of SSO parameters yields the empty string and
            // a redirect to bare gitweb.
            if (!param.isEmpty() && !SSO_PARAMETERS.contains(name)) {
                kept.append(kept.length() == 0 ? "?" : "&").append(param);
            }
        }
        return kept.toString();
    }
}
