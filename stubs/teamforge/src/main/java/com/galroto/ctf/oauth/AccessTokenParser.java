// Stands in for the vendor library com.galroto.ctf.oauth: turns an access token into its claims.
package com.galroto.ctf.oauth;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

public interface AccessTokenParser {
    ReadOnlyJWTClaimsSet parse(String token) throws AccessTokenParseException;
}
