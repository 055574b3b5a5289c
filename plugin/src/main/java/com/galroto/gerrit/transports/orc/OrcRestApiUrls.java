/*
 * Builds the service URLs by appending /orc/ and then the api/2 project and schema prefixes to the
 * injected base. For a base B, getTools("p") gives B/orc/api/2/projects/p/tools. Path parts are
 * inserted exactly as given, without encoding.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;

@Singleton
public class OrcRestApiUrls {
    private final String orcUrl;
    private final String orcProjectsPrefix;
    private final String orcSchemasPrefix;

    @Inject
    OrcRestApiUrls(@TeamForgeUrl String tfUrl) {
        this.orcUrl = tfUrl + "/orc/";
        this.orcProjectsPrefix = orcUrl + "api/2/projects";
        this.orcSchemasPrefix = orcUrl + "api/2/schemas";
    }

    String getMainOrcUrl() {
        return orcUrl;
    }

    String getTools(String projPath) {
        return orcProjectsPrefix + String.format("/%s/tools", projPath);
    }

    String getToolSources(String projPath, String toolId) {
        return orcProjectsPrefix + String.format("/%s/tools/%s/sources", projPath, toolId);
    }

    String getSources(String projPath) {
        return orcProjectsPrefix + String.format("/%s/sources", projPath);
    }

    String getSchemas() {
        return orcSchemasPrefix;
    }

    String getSchema(String schemaId) {
        return String.format("%s/%s", orcSchemasPrefix, schemaId);
    }

    String getSchemaOrEmptyList(String schemaId) {
        // Unlike getSchema, the id goes into a query parameter. URI.create throws
        // IllegalArgumentException if the string is not a valid URI, and toASCIIString
        // percent-encodes any non-ASCII characters.
        URI uri = URI.create(String.format("%s?schema_id=%s", orcSchemasPrefix, schemaId));
        return uri.toASCIIString();
    }
}
