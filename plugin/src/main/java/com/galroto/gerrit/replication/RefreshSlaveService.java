/*
 * Builds a service factory by passing the web environment and the SlaveRefresher factory type to
 * AbstractServiceFactory.
 */
package com.galroto.gerrit.replication;

import com.galroto.gerrit.WebEnv;
import com.galroto.gerrit.services.AbstractServiceFactory;
import com.google.inject.Inject;

public class RefreshSlaveService extends AbstractServiceFactory {

    @Inject
    RefreshSlaveService(final WebEnv syncEnv) {
        super(syncEnv, SlaveRefresher.Factory.class);
    }
}
