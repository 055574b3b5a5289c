/*
 * Passes each get straight to the injected Provider of S. AbstractSoapPool calls it only when it
 * has no idle stub left.
 */
package com.galroto.gerrit.teamforge;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Supplies the SOAP stub of service S as bound by RemoteModule (or the init module).
 */
class ServiceStubProvider<S> implements Provider<S> {

    private final Provider<S> stub;

    @Inject
    ServiceStubProvider(Provider<S> stub) {
        this.stub = stub;
    }

    @Override
    public S get() {
        return stub.get();
    }
}
