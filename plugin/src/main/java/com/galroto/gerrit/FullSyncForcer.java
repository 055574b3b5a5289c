/*
 * Binds the shared sync-forcing logic of AbstractSyncForcer to the full-sync HTTP GET provider,
 * with the label "full sync" and this class's logger, as one injected singleton.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.FullSyncHttpGetProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FullSyncForcer extends AbstractSyncForcer {

    private static final Logger LOG = LoggerFactory.getLogger(FullSyncForcer.class);

    @Inject
    FullSyncForcer(HttpClient httpClient, FullSyncHttpGetProvider fullRereshRequestProvider) {
        super(httpClient, fullRereshRequestProvider, "full sync", LOG);
    }
}
