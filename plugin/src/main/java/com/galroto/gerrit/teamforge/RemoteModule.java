/*
 * Wires the TeamForge remote clients for Guice inside a private module, so only the nine service
 * classes exposed in configure() are visible to the rest of the injector. The SOAP stubs and the
 * ScmListenerApi come from @Provides methods that stay private to this module and are injected
 * into those services. Every stub provider turns the @TeamForgeSoap address into a
 * service-specific endpoint through Constants.Config and asks ClientSoapStubFactory for a stub.
 * @Singleton means each stub is created once per injector.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;
import com.galroto.ce.soap60.webservices.cemain.IGalroToSoap;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.filestorage.ISimpleFileStorageAppSoap;
import com.galroto.ce.soap60.webservices.integrationdata.IIntegrationDataAppSoap;
import com.galroto.ce.soap60.webservices.rbac.IRbacAppSoap;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.gerrit.Constants;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeSharedSecret;
import com.galroto.gerrit.annotations.TeamForgeSoap;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

public class RemoteModule extends PrivateModule {
    @Override
    protected void configure() {
        // Binding and exposing are separate steps. A class bound here but left out of the expose
        // list below could only be injected by other bindings in this module.
        bind(ScmSoapBase.class).in(Scopes.SINGLETON);
        bind(ScmSoap.class).in(Scopes.SINGLETON);
        bind(UserSoap.class).in(Scopes.SINGLETON);
        bind(RbacSoap.class).in(Scopes.SINGLETON);
        bind(PrivateApi.class).in(Scopes.SINGLETON);
        bind(DiscussionSoap.class).in(Scopes.SINGLETON);
        bind(TeamSoap.class).in(Scopes.SINGLETON);
        bind(RestApi.class).in(Scopes.SINGLETON);
        bind(IntegrationDataSoap.class).in(Scopes.SINGLETON);

        expose(ScmSoapBase.class);
        expose(ScmSoap.class);
        expose(UserSoap.class);
        expose(RbacSoap.class);
        expose(PrivateApi.class);
        expose(DiscussionSoap.class);
        expose(TeamSoap.class);
        expose(RestApi.class);
        expose(IntegrationDataSoap.class);
    }

    @Provides
    @Singleton
    IGalroToSoap getGalroToSoap(@TeamForgeSoap String address) {
        String endPoint = Constants.Config.getSoapUrl(address);

        // The address is read once, on first provision. All users inside the module then share
        // this one stub.
        return (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, endPoint);
    }

    @Provides
    @Singleton
    ISimpleFileStorageAppSoap getSimpleFileStorageAppSoap(@TeamForgeSoap String address) {
        String endPoint = Constants.Config.getSimpleFileStorageUrl(address);

        return (ISimpleFileStorageAppSoap) ClientSoapStubFactory.getSoapStub(ISimpleFileStorageAppSoap.class, endPoint);
    }

    @Provides
    @Singleton
    IRbacAppSoap getRbacAppSoap(@TeamForgeSoap String address) {
        // The providers differ only in the interface and in the Constants.Config method that picks
        // the endpoint. A new service needs a provider here, and, if a wrapper class uses it, a
        // bind and expose pair above.
        String endPoint = Constants.Config.getRbacUrl(address);

        return (IRbacAppSoap) ClientSoapStubFactory.getSoapStub(IRbacAppSoap.class, endPoint);
    }

    @Provides
    @Singleton
    IScmAppSoap getScmAppSoap(@TeamForgeSoap String address) {
        final String endPoint = Constants.Config.getScmUrl(address);

        return (IScmAppSoap) ClientSoapStubFactory.getSoapStub(IScmAppSoap.class, endPoint);
    }

    @Provides
    @Singleton
    IDiscussionAppSoap getDiscussionAppSoap(@TeamForgeSoap String address) {
        final String endPoint = Constants.Config.getDiscussionUrl(address);

        return (IDiscussionAppSoap) ClientSoapStubFactory.getSoapStub(IDiscussionAppSoap.class, endPoint);
    }

    @Provides
    @Singleton
    ScmListenerApi getScmListener(@TeamForgeSoap String address,
                                  @TeamForgeSharedSecret String sharedSecret,
                                  @TeamForgeExternalSystemId String externalSystemID) throws Exception {
        // Unlike the stubs, ScmListenerApi is built directly from the address, shared secret and
        // external system id. Any exception from its constructor surfaces as a Guice provisioning
        // failure.
        return new ScmListenerApi(address, sharedSecret, externalSystemID);
    }

    @Provides
    @Singleton
    ITeamAppSoap getTeamAppSoap(@TeamForgeSoap String address) {
        final String endPoint = Constants.Config.getTeamUrl(address);

        return (ITeamAppSoap) ClientSoapStubFactory.getSoapStub(ITeamAppSoap.class, endPoint);
    }

    @Provides
    @Singleton
    IIntegrationDataAppSoap getIntegrationDataAppSoap(@TeamForgeSoap String address) {
        final String endPoint = Constants.Config.getIntegrationDataUrl(address);

        return (IIntegrationDataAppSoap) ClientSoapStubFactory.getSoapStub(IIntegrationDataAppSoap.class, endPoint);
    }
}
