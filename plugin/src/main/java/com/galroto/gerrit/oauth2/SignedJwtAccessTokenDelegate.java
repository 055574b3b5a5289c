/*
 * Validates OAuth access tokens as signed JWTs for the gerrit service. parse hands each token to a
 * verifier that is built lazily from the key set at the TeamForge URL. Any key-set or token-parse
 * failure is logged and turned into an invalid-token error.
 */
package com.galroto.gerrit.oauth2;

import com.galroto.ctf.oauth.AccessTokenParser;
import com.galroto.ctf.oauth.JwkException;
import com.galroto.ctf.oauth.JwkSet;
import com.galroto.ctf.oauth.SignedJwtAccessTokenVerifier;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.inject.Inject;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignedJwtAccessTokenDelegate implements AccessTokenParser {
    public static final String TRUSTED_ISSUER_ID = "urn:ctf:iss:tf-idp";

    public static final String GERRIT_SERVICE_NAME = "gerrit";

    private static final Logger LOG =
        LoggerFactory.getLogger(SignedJwtAccessTokenDelegate.class);

    private final String keySetUrl;

    private SignedJwtAccessTokenVerifier accessTokenVerifier;

    @Inject
    public SignedJwtAccessTokenDelegate(@TeamForgeUrl String tfUrl) {
        // The key set lives at this path under the injected base URL; nothing is fetched until the
        // first parse call.
        keySetUrl = tfUrl + "/sf/auth/token/keyset";
    }

    @Override
    public ReadOnlyJWTClaimsSet parse(String token)
        throws OAuthUnauthorizedException{
        try {
            return get().parse(token);
        } catch (JwkException | AccessTokenParseException e) {
            LOG.error("Parsing token failed.", e);
            throw OAuthUnauthorizedException.INVALID_TOKEN;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one verifier; if building throws, the
     * field stays null and the next call retries the fetch.
     */
    private synchronized AccessTokenParser get() throws JwkException {
        if (accessTokenVerifier != null) {
            return accessTokenVerifier;
        }
        accessTokenVerifier = new SignedJwtAccessTokenVerifier(JwkSet.fromUrl
            (keySetUrl), GERRIT_SERVICE_NAME, TRUSTED_ISSUER_ID);
        return accessTokenVerifier;
    }
}
