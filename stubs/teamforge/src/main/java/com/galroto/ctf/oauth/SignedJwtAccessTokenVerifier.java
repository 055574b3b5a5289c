// Stands in for the vendor library com.galroto.ctf.oauth: checks an RS-signed JWT access token
// against a JWK set, its time window, issuer and audience. The JWT work is nimbus-jose-jwt's.
package com.galroto.ctf.oauth;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.InvalidJwkKeyException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenSignatureException;
import com.galroto.ctf.oauth.exceptions.TokenExpiredException;
import com.galroto.ctf.oauth.exceptions.TokenNotValidYetException;
import com.galroto.ctf.oauth.exceptions.UntrustedIssuerException;
import com.galroto.ctf.oauth.exceptions.WrongAudienceException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class SignedJwtAccessTokenVerifier implements AccessTokenParser {
    private final JwkSet keys;
    private final String audience;
    private final String issuer;

    public SignedJwtAccessTokenVerifier(JwkSet keys, String audience, String issuer) {
        this.keys = keys;
        this.audience = audience;
        this.issuer = issuer;
    }

    /**
     * Checks, in this order: the token parses as a signed JWT, its key id names a key of the set,
     * the signature verifies with that key, the token has not expired (one without an expiry time counts as expired) and is already valid, it was
     * issued by the trusted issuer and its audience holds this service.
     */
    @Override
    public ReadOnlyJWTClaimsSet parse(String token) throws AccessTokenParseException {
        SignedJWT jwt;
        ReadOnlyJWTClaimsSet claims;
        try {
            jwt = SignedJWT.parse(token);
            claims = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            throw new InvalidTokenException("Malformed access token", e);
        }

        String keyId = jwt.getHeader().getKeyID();
        RSAPublicKey key = keyId == null ? null : keys.getPublicKey(keyId);
        if (key == null) {
            throw new InvalidJwkKeyException("Unknown key id: " + keyId);
        }
        try {
            if (!jwt.verify(new RSASSAVerifier(key))) {
                throw new InvalidTokenSignatureException("Signature does not verify");
            }
        } catch (JOSEException e) {
            throw new InvalidTokenSignatureException("Signature cannot be verified: " + e.getMessage());
        }

        Date now = new Date();
        if (claims.getExpirationTime() == null || !now.before(claims.getExpirationTime())) {
            throw new TokenExpiredException("Token expired at " + claims.getExpirationTime());
        }
        if (claims.getNotBeforeTime() != null && now.before(claims.getNotBeforeTime())) {
            throw new TokenNotValidYetException("Token valid from " + claims.getNotBeforeTime());
        }
        if (!issuer.equals(claims.getIssuer())) {
            throw new UntrustedIssuerException("Untrusted issuer: " + claims.getIssuer());
        }
        List<String> aud = claims.getAudience();
        if (aud == null || !aud.contains(audience)) {
            throw new WrongAudienceException("Token audience " + aud + " is not " + audience);
        }
        return claims;
    }
}
