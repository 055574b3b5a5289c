/*
 * Groups ConfigurationModule and RemoteModule, so installing this one module brings in both.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModule;
import com.galroto.gerrit.teamforge.RemoteModule;
import com.google.inject.AbstractModule;

/**
 * The [teamforge] configuration and the TeamForge SOAP and REST clients built from it.
 */
public class TeamForgeApiModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new ConfigurationModule());
        install(new RemoteModule());
    }
}
