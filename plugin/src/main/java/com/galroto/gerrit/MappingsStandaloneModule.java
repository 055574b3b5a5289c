/*
 * Binds only FilePaths and AccessRightReader as singletons, so the JAXB context and schema that
 * AccessRightReader builds in its constructor are made once per injector.
 */
package com.galroto.gerrit;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Lets an injector without the sync module read and validate the repo category mappings file.
 */
public class MappingsStandaloneModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(FilePaths.class).in(Singleton.class);
        bind(AccessRightReader.class).in(Singleton.class);
    }
}
