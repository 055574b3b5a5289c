/*
 * A singleton sync forcer for full replica synchronisation that only passes the injected HTTP
 * client and GET provider to AbstractSyncForcer, with the label "replica full sync" and its own
 * logger; the base class supplies all of its behaviour.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.SlavesFullSyncHttpGetProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlavesFullSyncForcer extends AbstractSyncForcer {

    private static final Logger LOG = LoggerFactory
                    .getLogger(SlavesFullSyncForcer.class);

    @Inject
    SlavesFullSyncForcer(HttpClient httpClient,
        SlavesFullSyncHttpGetProvider httpGetProvider) {
        super(httpClient, httpGetProvider, "replica full sync", LOG);
    }
}
