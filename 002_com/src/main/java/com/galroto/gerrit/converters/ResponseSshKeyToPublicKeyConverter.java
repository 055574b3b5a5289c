package com.galroto.gerrit.converters;

import com.galroto.gerrit.Optionals;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Convert ssh public key from TeamForge to the java object
 */

@Singleton
public class ResponseSshKeyToPublicKeyConverter {

    private final StringToPublicKeyConverter toPublicKeyConverter;

    @Inject
    ResponseSshKeyToPublicKeyConverter(StringToPublicKeyConverter toPublicKeyConverter) {
        this.toPublicKeyConverter = toPublicKeyConverter;
    }

    public Iterable<PublicKey> convert(final Response<String> rawKeys) {
       final List<String> parsedPubKeys = toParsedPubKey(rawKeys);
       Iterable<Optional<PublicKey>> keys = Iterables.transform(parsedPubKeys, toPublicKeyConverter);
       return Optionals.getValues(keys);
    }

    /**
     * Splits the concatenated key text at every "ssh-" and puts the prefix back on each piece. For
     * example, "ssh-rsa A ssh-ed25519 B" gives two keys, and the empty piece before the first
     * prefix is dropped. The payload must be present, or get() throws.
     */
    private List<String> toParsedPubKey(Response<String> pubKeyStr) {
        final String[] rawKeys = pubKeyStr.payload().get().split("ssh-");
        final List<String> keys = new ArrayList<>();
        for(final String key : rawKeys) {
            if(!key.isEmpty()) {
                keys.add("ssh-" + key);
            }
        }
        return keys;
    }
}
