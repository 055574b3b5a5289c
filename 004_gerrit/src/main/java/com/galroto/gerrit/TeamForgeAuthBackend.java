/*
 * Authenticates Gerrit HTTP and SSH requests against TeamForge and returns a user in this
 * backend's domain. HTTP requests are tried in a fixed order: SSO (a login token or a session
 * parameter), then an OAuth2 access token, then username and password. SSH requests use the public
 * key when one is given and the password otherwise. Checks that go to TeamForge renew the user's
 * record through the user data cache, reject data unfit for account creation and require status
 * "Active". Successful TeamForge checks store the password, the user's keys or the accepted key in
 * the credentials cache, so later logins can be verified from that cache alone.
 */
package com.galroto.gerrit;

import static com.galroto.gerrit.providers.IntegrationUserEnsurer.createDomainUser;
import static com.galroto.gerrit.providers.IntegrationUserEnsurer.hasValidDataForAccountCreation;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.oauth2.SignedJwtAccessTokenDelegate;
import com.galroto.gerrit.providers.UserSshKeyGetter;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.AuthRequest;
import com.google.gerrit.common.auth.InvalidCredentialsException;
import com.google.gerrit.common.auth.MissingCredentialsException;
import com.google.gerrit.common.auth.SshAuthRequest;
import com.google.gerrit.common.auth.UserNotAllowedException;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UnknownUserException;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.PublicKey;

@Singleton
public class TeamForgeAuthBackend implements AuthBackend {

    /**
     * Null when the request has no "sfUsername" parameter.
     */
    public static String getSsoUsername(HttpAuthRequest req) {
        return req.getRequest().getParameter("sfUsername");
    }

    public static String getSsoSession(HttpAuthRequest req) {
        return req.getRequest().getParameter("us");
    }

    /**
     * Only the exact, case-sensitive status "Active" counts; a null status gives false rather than
     * throwing.
     */
    public static boolean isActive(UserSoapDO userData) {
        return "Active".equals(userData.getStatus());
    }

    private final UserSoap userSoap;
    private final PrivateApi privateApi;
    private final UserSshKeyGetter publicKeyGetter;
    private final CredentialsCache credentialsCache;
    private final CredentialsCache.Loader allKeysLoader;
    private final UserDataCache userDataCache;
    private final SignedJwtAccessTokenDelegate oAuth2TokenProvider;

    @Inject
    TeamForgeAuthBackend(
            UserSoap userSoap,
            PrivateApi privateApi,
            CredentialsCache credentialsCache,
            UserSshKeyGetter publicKeyGetter,
            UserDataCache userDataCache,
            SignedJwtAccessTokenDelegate oAuth2TokenProvider) {

        this.userSoap = userSoap;
        this.privateApi = privateApi;
        this.publicKeyGetter = publicKeyGetter;
        this.credentialsCache = credentialsCache;
        this.userDataCache = userDataCache;
        this.oAuth2TokenProvider = oAuth2TokenProvider;
        // Lets the credentials cache fetch all of a user's public keys through publicKeyGetter
        // when it needs to fill them in.
        this.allKeysLoader = new CredentialsCache.Loader() {
            @Override
            public Iterable<PublicKey> load(String username) {
                return TeamForgeAuthBackend.this.publicKeyGetter.get(username);
            }
        };
    }

    @Override
    public String getDomain() {
        // Passed to createDomainUser for every user this backend creates.
        return "teamforge";
    }

    @Override
    public AuthUser authenticate(AuthRequest req) throws
            MissingCredentialsException,
            InvalidCredentialsException,
            UnknownUserException,
            UserNotAllowedException,
            AuthException {

        if (req instanceof HttpAuthRequest) {
            return authenticateUsingHttp((HttpAuthRequest) req);
        } else if (req instanceof SshAuthRequest) {
            return authenticateUsingSsh((SshAuthRequest) req);
        }

        // Any other request type is treated as carrying no credentials.
        throw new MissingCredentialsException();
    }

    private AuthUser authenticateUsingHttp(HttpAuthRequest req)
            throws AuthException {
        // SSO is checked first, so a request carrying both SSO parameters and an access_token is
        // judged by SSO alone and never falls back to OAuth2 if SSO fails.
        if (hasSsoToken(req))
            return authenticatUsingSso(req);
        else if (hasOAuthToken(req))
            return authenticateUsingOAuth2(req);

        return authenticateUsingUserNameAndPassword(req.getUsername(), req.getPassword());
    }

    private AuthUser authenticateUsingSsh(SshAuthRequest req)
            throws AuthException {
        String username = req.getUsername();
        PublicKey reqPubKey = req.getPubKey();

        // Without a key the SSH login is checked as a username and password, like HTTP basic
        // login.
        if (reqPubKey == null)
            return authenticateUsingSshPassphase(req);
        return authenticateUsingSshKey(username, reqPubKey);
    }

    private boolean hasSsoToken(HttpAuthRequest req) {
        // && binds tighter than ||, so this is true for a non-empty username plus token, or for a
        // session alone; for example sfUsername "bob" with no token and no "us" gives false.
        return !isNullOrEmpty(getSsoUsername(req)) && !isNullOrEmpty(getSsoToken(req))
                || !isNullOrEmpty(getSsoSession(req));
    }

    private boolean hasOAuthToken(HttpAuthRequest req) {
        return !isNullOrEmpty(getAccessToken(req));
    }

    private String getSsoToken(HttpAuthRequest req) {
        // Slashes are removed, so a token made only of slashes counts as empty and disables the
        // token route.
        return nullToEmpty(req.getRequest().getParameter("sfLoginToken"))
                .replace("/", "");
    }

    private AuthUser authenticatUsingSso(HttpAuthRequest req) throws AuthException {
        String ssoToken = getSsoToken(req);
        String username = getSsoUsername(req);
        String ssoSession = getSsoSession(req);
        // If TeamForge rejects the token, the session route is still tried when a session
        // parameter is present.
        if (!Strings.isNullOrEmpty(username) &&
                !Strings.isNullOrEmpty(ssoToken) &&
                userSoap.loginWithToken(username, ssoToken))
            return authenticateUsingUsername(username);
        else if (!isNullOrEmpty(ssoSession)) {
            String usernameFromSession = privateApi.getUsernameForSession(ssoSession);
            if (!isNullOrEmpty(usernameFromSession))
                return authenticateUsingUsername(usernameFromSession);
        }
        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingOAuth2(HttpAuthRequest req) throws AuthException {
        String accessToken = getAccessToken(req);

        if (!Strings.isNullOrEmpty(accessToken)) {
            try {
                ReadOnlyJWTClaimsSet claimsSet = oAuth2TokenProvider.parse(accessToken);
                // The token's subject is taken as the username; a parse rejection becomes
                // InvalidCredentialsException carrying the cause.
                return authenticateUsingUsername(claimsSet.getSubject());
            } catch (OAuthUnauthorizedException e) {
                throw new InvalidCredentialsException(e);
            }
        }
        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingUsername(String username) throws AuthException {
        Optional<UserSoapDO> userData = userDataCache.renew(username);
        if (userData.isPresent()) {
            // Unfit data is reported as not allowed, while an inactive user falls through to
            // invalid credentials.
            if (!hasValidDataForAccountCreation(userData.get()))
                throw new UserNotAllowedException();
            if (isActiveCached(userData.get())) {
                // Keys are loaded only when the cache holds none for this user, so SSO and OAuth2
                // logins prepare later SSH key logins.
                credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
                return createAuthUser(username);
            }
        }
        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingUserNameAndPassword(String username, String password) throws AuthException {
        if (isNullOrEmpty(username) || isNullOrEmpty(password))
            throw new MissingCredentialsException();
        else if (!credentialsCache.verify(username, password)) {
            if (!checkCredentialsWithTeamforge(username, password))
                throw new InvalidCredentialsException(String.format("Invalid credentials for user %s", username));
        }
        // Runs on a cache hit too, storing the password again and filling keys if none are cached.
        cacheUserCredentialsData(username, password);
        return createAuthUser(username);
    }

    private boolean checkCredentialsWithTeamforge(String username, String password) throws AuthException {
        // Returns false for a wrong password, missing data or unfit data, but throws for an
        // inactive user, so callers can tell an inactive account from bad credentials.
        if (userSoap.checkCredentials(username, password)) {
            Optional<UserSoapDO> userData = userDataCache.renew(username);
            if (!userData.isPresent() || !hasValidDataForAccountCreation(userData.get()))
                return false;
            else if (isActiveCached(userData.get()))
                return true;
            else
                throw new UserNotAllowedException();
        }
        return false;
    }

    private AuthUser authenticateUsingSshPassphase(SshAuthRequest req) throws AuthException {
        return authenticateUsingUserNameAndPassword(req.getUsername(), req.getPassword());
    }

    private AuthUser authenticateUsingSshKey(String username, PublicKey reqPubKey)
            throws MissingCredentialsException, AuthException,
            InvalidCredentialsException {

        // A cached key match is accepted at once, without renewing user data or checking status.
        if (credentialsCache.verify(username, reqPubKey))
            return createAuthUser(username);

        Response<Boolean> resp = publicKeyGetter.contains(username, reqPubKey);
        // No payload means TeamForge gave no answer about the key, which is reported as missing
        // credentials.
        if (!resp.payload().isPresent())
            throw new MissingCredentialsException();

        // When the lookup also reports a connection failure, the cache is consulted again before
        // the payload is used.
        if (isConnectionException(resp) && credentialsCache.verify(username, reqPubKey))
            return createAuthUserIfIsActive(username);
        else if (resp.payload().get() == true) {
            // The confirmed key is cached so the next login with it is accepted by the first cache
            // check.
            credentialsCache.addKey(username, reqPubKey);
            return createAuthUserIfIsActive(username);
        } else {
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Unlike authenticateUsingUsername, an inactive user here throws UserNotAllowedException,
     * while missing or unfit data gives InvalidCredentialsException.
     */
    private AuthUser createAuthUserIfIsActive(String username)
            throws InvalidCredentialsException, UserNotAllowedException {
        Optional<UserSoapDO> userData = userDataCache.renew(username);
        if (!userData.isPresent())
            throw new InvalidCredentialsException();
        else if (hasValidDataForAccountCreation(userData.get())) {
            if (isActiveCached(userData.get())) {
                return createDomainUser(username, getDomain());
            } else {
                throw new UserNotAllowedException();
            }
        }

        throw new InvalidCredentialsException();
    }

    private AuthUser createAuthUser(String username) {
        return createDomainUser(username, getDomain());
    }

    private boolean isActiveCached(UserSoapDO userData) {
        // As a side effect, an inactive user's entry is dropped from the user data cache, so every
        // caller that only tests status also clears it.
        final boolean isActive = isActive(userData);

        if (!isActive)
            userDataCache.invalidate(userData.getUsername());

        return isActive;
    }

    private boolean isConnectionException(Response<?> resp) {
        // A connection failure counts only when the response carries an exception that reports
        // itself as one.
        return resp.exception().isPresent() && resp.exception().get().isConnectionException();
    }

    private void cacheUserCredentialsData(String username, String password) {
        // The password is stored first; keys are then loaded only if none are cached for the user.
        credentialsCache.put(username, password);
        credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
    }

    private String getAccessToken(HttpAuthRequest req) {
        // Null when the request has no "access_token" parameter, which hasOAuthToken treats as no
        // token.
        return req.getRequest().getParameter("access_token");
    }
}
