package com.galroto.ctf.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenSignatureException;
import com.galroto.ctf.oauth.exceptions.TokenExpiredException;
import com.galroto.ctf.oauth.exceptions.WrongAudienceException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignedJwtAccessTokenVerifierTest {
    private static final String ISSUER = "urn:ctf:iss:tf-idp";
    private static final long HOUR = 3600 * 1000L;

    private static KeyPair published;
    private static KeyPair other;
    private static SignedJwtAccessTokenVerifier verifier;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        published = gen.generateKeyPair();
        other = gen.generateKeyPair();
        String jwks = new JWKSet(new RSAKey.Builder((RSAPublicKey) published.getPublic())
                .keyID("k1").build()).toString();
        verifier = new SignedJwtAccessTokenVerifier(JwkSet.fromJson(jwks), "gerrit", ISSUER);
    }

    private static String token(KeyPair signer, String audience, long expiresIn) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet();
        claims.setSubject("alice");
        claims.setIssuer(ISSUER);
        claims.setAudience(audience);
        claims.setExpirationTime(new Date(System.currentTimeMillis() + expiresIn));
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                claims);
        jwt.sign(new RSASSASigner((RSAPrivateKey) signer.getPrivate()));
        return jwt.serialize();
    }

    private static void assertRefused(String token, Class<? extends AccessTokenParseException> why) {
        try {
            verifier.parse(token);
            fail("accepted a token that should fail with " + why.getSimpleName());
        } catch (AccessTokenParseException e) {
            assertEquals(why, e.getClass());
        }
    }

    @Test
    public void tokenSignedByPublishedKeyPasses() throws Exception {
        assertEquals("alice", verifier.parse(token(published, "gerrit", HOUR)).getSubject());
    }

    @Test
    public void expiredTokenFails() throws Exception {
        assertRefused(token(published, "gerrit", -HOUR), TokenExpiredException.class);
    }

    @Test
    public void tokenForAnotherAudienceFails() throws Exception {
        assertRefused(token(published, "other-service", HOUR), WrongAudienceException.class);
    }

    @Test
    public void tokenSignedByAnotherKeyFails() throws Exception {
        assertRefused(token(other, "gerrit", HOUR), InvalidTokenSignatureException.class);
    }
}
