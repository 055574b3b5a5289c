/*
 * Turns the raw payload of a remote commit check into an optional error reason, where absent means
 * accept and present means reject.
 */
package com.galroto.gerrit.commit_object;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ValidationMessageProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ValidationMessageProvider.class);

    /**
     * The first newline-separated token is parsed as a boolean, which accepts "true" in any case;
     * anything else counts as failure, and the rest of the text, trimmed, is the reason. Example:
     * "false\nMissing id" gives "Missing id", while a lone "false" gives an empty but present
     * reason.
     */
    Optional<String> get(Optional<String> result) {
        if (!result.isPresent() || Strings.isNullOrEmpty(result.get())) {
            LOG.error("Commit validation result is empty.");
            return Optional.absent();
        }
        
        StringTokenizer validationResult = new StringTokenizer(result.get(), "\n");
        // Reached only when the text consists solely of newlines, since StringTokenizer skips
        // empty tokens.
        if (!validationResult.hasMoreTokens()) {
            LOG.error("Commit validation result format changed and it doesn't contain new line as separator anymore: {}", result.get());
            return Optional.absent();
        }
        String resultSatus = validationResult.nextToken();
        boolean resultBool = Boolean.parseBoolean(resultSatus);
        if (resultBool) {
            return Optional.absent();
        }
        String reason = result.get().substring(resultSatus.length()).trim();
        return Optional.of(reason);
    }
}
