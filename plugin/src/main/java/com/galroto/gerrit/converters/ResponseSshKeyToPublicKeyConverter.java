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
     * Splits the concatenated key text before every key type ("ssh-..." or "ecdsa-sha2-...")
     * that is followed by a key blob (base64 "AAAA..."), so that comments are kept with their key.
     * For example, "ssh-rsa AAAA1 ssh-ed25519 AAAA2" gives two keys. The payload must be present,
     * or get() throws.
     */
    private List<String> toParsedPubKey(Response<String> pubKeyStr) {
        final String[] rawKeys = pubKeyStr.payload().get()
                .split("\\s+(?=(ssh-|ecdsa-sha2-)\\S+\\s+AAAA)");
        final List<String> keys = new ArrayList<>();
        for(final String key : rawKeys) {
            if(!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }
}
