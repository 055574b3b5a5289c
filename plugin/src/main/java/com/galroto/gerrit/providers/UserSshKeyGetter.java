/*
 * get lists a user's keys, while contains checks a single key and returns its answer wrapped in a
 * Response.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.Response;

import java.security.PublicKey;

/**
 * The SSH keys a user has stored in TeamForge.
 */
public interface UserSshKeyGetter {
    Iterable<PublicKey> get(String username);

    Response<Boolean> contains(String username, PublicKey key);
}
