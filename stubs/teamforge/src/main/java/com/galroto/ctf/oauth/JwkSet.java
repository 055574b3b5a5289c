package com.galroto.ctf.oauth;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JwkSet {
    private static final String SUPPORTED_MIME_TYPE = "application/jwk-set+json;charset=utf-8";
    private static final Pattern WHITESPACES_PATTERN = Pattern.compile("\\s");

    /**
     * Returns the value of the last "charset=" token, matched case-insensitively, else UTF-8. The
     * unstripped header is passed in, so a token with a space after the semicolon, as in ";
     * charset=utf-8", does not match and UTF-8 is used.
     */
    private static String getCharsetFronContentType(String contentType) {
        String charset = "UTF-8";

        for (String token : contentType.split(";")) {
            if (token.toLowerCase().startsWith("charset=")) {
                charset = token.substring("charset=".length());
            }
        }

        return charset;
    }

    private Map<String, RSAPublicKey> keys;

    public JwkSet(Map<String, RSAPublicKey> keys) {
        this.keys = keys;
    }

    /**
     * Any non-RSA key fails the whole set. Keys sharing an ID collapse to the last one parsed.
     */
    public static JwkSet fromJson(String jwkJson) throws JwkException {
        Map<String, RSAPublicKey> keys = new HashMap<String, RSAPublicKey>();

        try {
            JWKSet keyset = JWKSet.parse(jwkJson);

            for (JWK key : keyset.getKeys()) {
                if (key.getKeyType() != KeyType.RSA) {
                    throw new JwkException("Only RSA keys supported");
                }

                RSAKey rsaKey = (RSAKey) key;

                keys.put(key.getKeyID(), rsaKey.toRSAPublicKey());
            }

            return new JwkSet(keys);
        } catch (ParseException e) {
            throw new JwkException("Failed to parse JWK", e);
        } catch (NoSuchAlgorithmException e) {
            throw new JwkException("Unsupported key algorithm", e);
        } catch (InvalidKeySpecException e) {
            throw new JwkException("Invalid key", e);
        }
    }

    public static JwkSet fromUrl(String jwkUrl) throws JwkException {
        try {
            return fromUrl(new URL(jwkUrl));
        } catch (MalformedURLException e) {
            throw new JwkException("Invalid URL", e);
        }
    }

    public static JwkSet fromUrl(URL jwkUrl) throws JwkException {
        try {
            URLConnection connection = jwkUrl.openConnection();
            
            String contentType = connection.getContentType();
            // Lowercasing and stripping all whitespace lets "application/jwk-set+json;
            // charset=UTF-8" match. The charset parameter is required, so a bare
            // "application/jwk-set+json" is rejected.
            if (contentType == null || contentType.isEmpty() || !WHITESPACES_PATTERN.matcher(contentType.toLowerCase()).replaceAll("")
                    .startsWith(SUPPORTED_MIME_TYPE)) {
                throw new JwkException("Unexpected content type: " + connection.getContentType());
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    getCharsetFronContentType(contentType)));

            String inputLine;
            StringBuilder buffer = new StringBuilder();

            // readLine drops line breaks. JSON needs none between tokens, so the joined text
            // parses the same.
            while ((inputLine = reader.readLine()) != null) {
                buffer.append(inputLine);
            }

            reader.close();

            return fromJson(buffer.toString());
        } catch (UnsupportedEncodingException e) {
            throw new JwkException("Unsupported JWK encoding", e);
        } catch (IOException e) {
            throw new JwkException("Downloading JWK failed", e);
        }
    }

    /**
     * Returns null for an ID not in the set.
     */
    public RSAPublicKey getPublicKey(String keyId) {
        return keys.get(keyId);
    }
}
