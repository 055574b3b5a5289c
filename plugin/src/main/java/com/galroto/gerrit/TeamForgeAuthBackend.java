/*
 * Authenticates Gerrit HTTP and SSH requests against TeamForge and returns a user in the
 * "teamforge" domain. authenticate dispatches on the request type. HTTP requests try the SSO
 * parameters (sfUsername with sfLoginToken, or the "us" session), then an access_token JWT, then
 * username and password. SSH requests use the public key when one is given and the password
 * otherwise. Apart from credentials-cache hits, success paths check the cached TeamForge user
 * record for valid account data and Active status. They also fill CredentialsCache with the
 * password or the user's SSH keys, and records of inactive users are evicted from UserDataCache.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.oauth2.SignedJwtAccessTokenDelegate;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.providers.UserSshKeyGetter;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.server.auth.AuthRequest;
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

/**
 * Authentication backend for TeamForge.
 */
@Singleton
public class TeamForgeAuthBackend implements AuthBackend {
    private final UserSoap userSoap;
    private final PrivateApi privateApi;
    private final UserSshKeyGetter publicKeyGetter;
    private final CredentialsCache credentialsCache;
    /**
     * Loader handed to CredentialsCache so that all of a user's public keys can be fetched from
     * publicKeyGetter when none are cached yet.
     */
    private final CredentialsCache.Loader allKeysLoader;
    private final UserDataCache userDataCache;
    private final SignedJwtAccessTokenDelegate oAuth2TokenProvider;

    /**
     * Returns null when the request has no sfUsername parameter, which hasSsoToken treats the same
     * as empty.
     */
    public static String getSsoUsername(HttpAuthRequest req) {
        return req.getRequest().getParameter("sfUsername");
    }

    /**
     * Session id from the "us" parameter; in authenticatUsingSso it is used only as a fallback
     * after the username/token login.
     */
    public static String getSsoSession(HttpAuthRequest req) {
        return req.getRequest().getParameter("us");
    }

    /**
     * Checks if the user is Active.
     *
     * @param userData - user data.
     * @return true if the user status is Active, or false otherwise.
     */
    public static boolean isActive(UserSoapDO userData) {
        // The literal comes first, so a null status gives false instead of throwing; the match is
        // exact and case-sensitive.
        return "Active".equals(userData.getStatus());
    }

    /**
     * Creates TeamForge authentication backend.
     *
     * @param userSoap        - user SOAP API handler.
     * @param credentialsCache - credentials cache.
     * @param userDataCache    - user data cache.
     * @param publicKeyGetter    - provider of public keys for a user.
     */
    @Inject
    TeamForgeAuthBackend(UserSoap userSoap, PrivateApi privateApi,
                         final CredentialsCache credentialsCache,
                         final UserSshKeyGetter publicKeyGetter,
                         final UserDataCache userDataCache,
                         SignedJwtAccessTokenDelegate oAuth2TokenProvider) {
        this.userSoap = userSoap;
        this.privateApi = privateApi;
        this.publicKeyGetter = publicKeyGetter;
        this.credentialsCache = credentialsCache;
        this.userDataCache = userDataCache;
        this.oAuth2TokenProvider = oAuth2TokenProvider;

        // Built once here and reused by authenticateUsingUsername and cacheUserCredentialsData.
        allKeysLoader = new CredentialsCache.Loader() {
            @Override
            public Iterable<PublicKey> load(String username) {
                return publicKeyGetter.get(username);
            }
        };
    }

    @Override
    public String getDomain() {
        return "teamforge";
    }

    @Override
    public AuthUser authenticate(AuthRequest req) throws MissingCredentialsException, InvalidCredentialsException,
            UnknownUserException, UserNotAllowedException, AuthException {
        // Casting through Object lets the SshAuthRequest check and cast compile however that type
        // relates to AuthRequest at compile time.
        if (req instanceof HttpAuthRequest) {
            return authenticateUsingHttp((HttpAuthRequest) req);
        } else if ((Object) req instanceof SshAuthRequest) {
            return authenticateUsingSsh((SshAuthRequest) (Object) req);
        } else {
            // Any other request type is reported as carrying no credentials.
            throw new MissingCredentialsException();
        }
    }

    /**
     * SSO takes precedence over OAuth, and OAuth over basic credentials; a request with SSO
     * parameters is judged on SSO alone and does not fall through when it fails.
     */
    private AuthUser authenticateUsingHttp(HttpAuthRequest req) throws AuthException {
        if (hasSsoToken(req)) {
            return authenticatUsingSso(req);
        }
        if (hasOAuthToken(req)) {
            return authenticateUsingOAuth2(req);
        }
        return authenticateUsingUserNameAndPassword(req.getUsername(), req.getPassword());
    }

    private AuthUser authenticateUsingSsh(SshAuthRequest req) throws AuthException {
        String username = req.getUsername();
        PublicKey reqPubKey = req.getPubKey();
        // A null key means a password login over SSH.
        if (reqPubKey == null) {
            return authenticateUsingSshPassphase(req);
        } else {
            return authenticateUsingSshKey(username, reqPubKey);
        }
    }

    private boolean hasSsoToken(HttpAuthRequest req) {
        // For example, sfUsername=alice with no token and no "us" gives false, while "us" alone is
        // enough.
        return (!Strings.isNullOrEmpty(getSsoUsername(req)) &&
                !Strings.isNullOrEmpty(getSsoToken(req)))
               || !Strings.isNullOrEmpty(getSsoSession(req));
    }

    private boolean hasOAuthToken(HttpAuthRequest req) {
        return !Strings.isNullOrEmpty(getAccessToken(req));
    }

    private String getSsoToken(HttpAuthRequest req) {
        // A missing parameter becomes "" and slashes are stripped, so "ab/cd" is sent as "abcd".
        return Strings.nullToEmpty(req.getRequest().getParameter("sfLoginToken")).replace("/", "");
    }

    private AuthUser authenticatUsingSso(HttpAuthRequest req)
            throws AuthException {
        String ssoToken = getSsoToken(req);
        String username = getSsoUsername(req);
        String ssoSession = getSsoSession(req);
        // The token login is tried first; if it is rejected, the session lookup is tried, and only
        // when both fail are the credentials invalid.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(ssoToken)) {
            if (userSoap.loginWithToken(username, ssoToken)) {
                return authenticateUsingUsername(username);
            }
        }
        if (!Strings.isNullOrEmpty(ssoSession)) {
            String usernameFromSession = privateApi.getUsernameForSession(ssoSession);
            if (!Strings.isNullOrEmpty(usernameFromSession)) {
                return authenticateUsingUsername(usernameFromSession);
            }
        }
        throw new InvalidCredentialsException();
    }

    /**
     * The token is parsed as a signed JWT and its subject claim becomes the username; a parse
     * rejection becomes InvalidCredentialsException with the original cause.
     */
    private AuthUser authenticateUsingOAuth2(HttpAuthRequest req) throws AuthException {
        String accessToken = getAccessToken(req);
        if (!Strings.isNullOrEmpty(accessToken)) {
            ReadOnlyJWTClaimsSet claimsSet;
            try {
                claimsSet = oAuth2TokenProvider.parse(accessToken);
                return authenticateUsingUsername(claimsSet.getSubject());
            } catch (OAuthUnauthorizedException e) {
                throw new InvalidCredentialsException(e);
            }
        }
        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingUsername(String username)
            throws AuthException {
        // A missing record or an inactive user ends in InvalidCredentialsException at the bottom,
        // but invalid account data is reported as UserNotAllowedException.
        Optional<UserSoapDO> userData = userDataCache.renew(username);
        if (userData.isPresent()) {
            if (!IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
                throw new UserNotAllowedException();
            }
            if (isActiveCached(userData.get())) {
                // Keys are loaded only when none are cached for the user yet.
                credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
                return createAuthUser(username);
            }
        }

        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingUserNameAndPassword(String username, String password) throws AuthException {
        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            throw new MissingCredentialsException();
        }

        // TeamForge is asked only when the cached password does not match; a cache hit returns
        // without consulting the user record.
        if (!credentialsCache.verify(username, password) && !checkCredentialsWithTeamforge(username, password)) {
            throw new InvalidCredentialsException(
                    String.format("Invalid credentials for user %s", username));
        }

        // Storing the password lets the next login succeed locally, and the user's SSH keys are
        // cached too.
        cacheUserCredentialsData(username, password);
        return createAuthUser(username);
    }

    /**
     * Returns true only when TeamForge accepts the password and the user's record is present,
     * valid and Active. An inactive user throws UserNotAllowedException. A wrong password or a
     * missing or invalid record returns false, which the caller turns into
     * InvalidCredentialsException.
     */
    private boolean checkCredentialsWithTeamforge(String username, String password) throws AuthException {
        if (userSoap.checkCredentials(username, password)) {
            Optional<UserSoapDO> userData = userDataCache.renew(username);
            if (userData.isPresent() && IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
                if (isActiveCached(userData.get())) {
                    return true;
                } else {
                    throw new UserNotAllowedException();
                }
            }
        }
        return false;
    }

    private AuthUser authenticateUsingSshPassphase(SshAuthRequest req) throws AuthException {
        return authenticateUsingUserNameAndPassword(req.getUsername(), req.getPassword());
    }

    private AuthUser authenticateUsingSshKey(String username,
                                             PublicKey reqPubKey)
            throws MissingCredentialsException, AuthException,
            InvalidCredentialsException {
        // A key already cached for the user authenticates at once, without TeamForge or a user
        // record check.
        if (credentialsCache.verify(username, reqPubKey)) {
            return createAuthUser(username);
        }

        Response<Boolean> resp = publicKeyGetter.contains(username, reqPubKey);
        // An empty payload is treated as missing credentials, while a payload of false ends in
        // InvalidCredentialsException.
        if (!resp.payload().isPresent()) {
            throw new MissingCredentialsException();
        } else if (isConnectionException(resp) && credentialsCache.verify(username, reqPubKey)) {
            // TeamForge could not be reached, so the cached key is trusted if the user is Active
            return createAuthUserIfIsActive(username);
        } else if (resp.payload().get()) {
            // TeamForge knows the key, so it is cached
            credentialsCache.addKey(username, reqPubKey);
            return createAuthUserIfIsActive(username);
        } else {
            throw new InvalidCredentialsException();
        }
    }

    /**
     * An absent record or invalid account data gives InvalidCredentialsException, and a valid but
     * inactive user gives UserNotAllowedException.
     */
    private AuthUser createAuthUserIfIsActive(String username) throws InvalidCredentialsException, UserNotAllowedException {
        Optional<UserSoapDO> userData = userDataCache.renew(username);
        if (!userData.isPresent()) {
            throw new InvalidCredentialsException();
        } else if (IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
            if (isActiveCached(userData.get())) {
                return IntegrationUserEnsurer.createDomainUser(username, getDomain());
            } else {
                throw new UserNotAllowedException();
            }
        } else {
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Creates the domain user with no checks, so callers must have authenticated first.
     */
    private AuthUser createAuthUser(String username) {
        return IntegrationUserEnsurer.createDomainUser(username, getDomain());
    }

    /**
     * An inactive user's record is evicted so it is not kept in UserDataCache.
     */
    private boolean isActiveCached(UserSoapDO userData) {
        boolean isActive = isActive(userData);
        if (!isActive) {
            userDataCache.invalidate(userData.getUsername());
        }
        return isActive;
    }

    /**
     * Any exception carried by a Response must be an ExceptionWrapper, or the cast throws
     * ClassCastException.
     */
    private boolean isConnectionException(Response<?> resp) {
        return resp.exception().isPresent()
                && ((ExceptionWrapper) resp.exception().get()).isConnectionException();
    }

    private void cacheUserCredentialsData(String username, String password) {
        credentialsCache.put(username, password);
        credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
    }

    /**
     * Returns null when no access_token parameter is present.
     */
    private String getAccessToken(HttpAuthRequest req) {
        return req.getRequest().getParameter("access_token");
    }
}
