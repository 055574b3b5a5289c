/*
 * Reads a user's authorized SSH keys from TeamForge over SOAP and converts them to PublicKey
 * objects. get() lists the keys and contains() tests whether a given key is among them. Each call
 * fetches the keys anew, with no caching here.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.converters.ResponseSshKeyToPublicKeyConverter;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;
import java.util.Collections;
import java.util.Objects;

@Singleton
class UserSshKeyGetter62Provider implements UserSshKeyGetter {

    private final ScmSoap scmSoap;
    private final ResponseSshKeyToPublicKeyConverter toPublicKeys;

    @Inject
    UserSshKeyGetter62Provider(ScmSoap scmSoap,
                               ResponseSshKeyToPublicKeyConverter toPublicKeys) {
        this.scmSoap = scmSoap;
        this.toPublicKeys = toPublicKeys;
    }

    @Override
    public Iterable<PublicKey> get(String username) {
        Response<String> rawKeys = scmSoap.getAuthorizedKeyForUser(username);
        if (!rawKeys.payload().isPresent()) {
            // A missing payload gives an empty set, so callers cannot tell a failed call from a
            // user with no keys.
            return Collections.emptySet();
        }
        return toPublicKeys.convert(rawKeys);
    }

    @Override
    public Response<Boolean> contains(String username, PublicKey pubKey) {
        Response<String> rawKeys = scmSoap.getAuthorizedKeyForUser(username);
        if (!rawKeys.payload().isPresent()) {
            // Unlike get(), this method passes the failure on: the failed String response becomes
            // an error response typed for Boolean.
            return Response.toErrorResponseOfType(rawKeys);
        }
        Iterable<PublicKey> publicKeys = toPublicKeys.convert(rawKeys);
        boolean haveKey = Iterables.tryFind(publicKeys, new Predicate<PublicKey>() {
            @Override
            public boolean apply(PublicKey input) {
                // Objects.equals accepts null on either side and otherwise defers to the key's own
                // equals.
                return Objects.equals(input, pubKey);
            }
        }).isPresent();
        // A successful fetch always yields a present Boolean, which is false when no key matched.
        return new Response<>(Optional.of(haveKey));
    }
}
