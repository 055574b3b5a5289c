/*
 * Looks up the git-push schema in ORC once, creates it at version 1 if none is listed, and
 * remembers the result for later calls.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/**
 * The ORC "git-push" schema, registered when ORC does not know it yet.
 */
@Singleton
class OrcGitPushSchemaProvider {
    static final String SCHEMA_ID = "git-push";
    private static final String SCHEMA_VERSION = "1";

    private final OrcRestApi api;
    /**
     * Volatile, so a schema found on one thread is seen by the others. Two threads can still both
     * look it up, or both create it, at the same time.
     */
    private volatile OrcSchema schema;

    @Inject
    OrcGitPushSchemaProvider(OrcRestApi api) {
        this.api = api;
    }

    Optional<OrcSchema> get() {
        if (schema == null) {
            Optional<OrcSchema> found = first(api.getSchemaOrEmptyList(SCHEMA_ID));
            // The schema is created only when none is listed; if the create fails, the re-read is
            // skipped and found stays absent.
            if (!found.isPresent() && !api.createSchema(new OrcSchema.OrcSchemaInput(SCHEMA_ID,
                    SCHEMA_VERSION, "Git push to a Gerrit repository")).exception().isPresent()) {
                // The schema is read back through the retrying call rather than built from the
                // input.
                found = first(api.getSchemaWithRetry(SCHEMA_ID));
            }
            // When the lookup fails, nothing is remembered, so the next call tries again.
            schema = found.orNull();
        }
        return Optional.fromNullable(schema);
    }

    private static Optional<OrcSchema> first(Response<List<OrcSchema>> schemas) {
        // Takes the first listed schema; a missing or empty payload gives absent.
        if (schemas.payload().isPresent() && !schemas.payload().get().isEmpty()) {
            return Optional.of(schemas.payload().get().get(0));
        }
        return Optional.absent();
    }
}
