// Stands in for the vendor library com.galroto.ctf.oauth: an OAuth 2 bearer token (RFC 6750).
package com.galroto.ctf.oauth;

public class BearerAccessToken {
    private static final String SCHEME = "Bearer";

    private final String accessToken;

    private BearerAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The token of an "Authorization: Bearer &lt;token&gt;" header value; the scheme is matched
     * ignoring case. Null for another scheme or an empty token.
     */
    public static BearerAccessToken fromAuthorizationHeader(String header) {
        if (header == null || header.length() <= SCHEME.length()
                || !header.regionMatches(true, 0, SCHEME, 0, SCHEME.length())
                || !Character.isWhitespace(header.charAt(SCHEME.length()))) {
            return null;
        }
        String token = header.substring(SCHEME.length()).trim();
        return token.isEmpty() ? null : new BearerAccessToken(token);
    }

    public static BearerAccessToken fromString(String token) {
        return new BearerAccessToken(token);
    }

    public String getAccessToken() {
        return accessToken;
    }
}
