/*
 * Guice wiring for the Orc notification transport. It registers assisted-injection factories for
 * transports, tasks, inputs, source providers, push helpers and notification events, and installs
 * the cache and dispatcher modules. It also binds the annotated listener, push dispatcher and
 * executor, and supplies the Gson used for JSON payloads.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.GerritSshAddress;
import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.galroto.gerrit.providers.GerritSshAddressProvider;
import com.google.common.base.Supplier;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.events.SupplierSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.concurrent.ThreadPoolExecutor;

public class OrcNotificationModule extends FactoryModule {
    
    @Override
    protected void configure() {
        
        // Each factory() call binds an assisted factory interface: parameters marked @Assisted
        // come from create(), and the rest are injected.
        factory(OrcRabbitMqTransport.Factory.class);
        factory(OrcToolAndSakProjectConfigEnsurer.Factory.class);
        factory(OrcSourceToRabbitMqConfigTransformer.Factory.class);
        
        factory(RabbitMqTask.Factory.class);
        factory(OrcReviewTask.Factory.class);
        factory(OrcGitPushTask.Factory.class);
        factory(ReviewersInput.Factory.class);
        factory(FilesInput.Factory.class);
        factory(ReviewersAndFilesInput.Factory.class);

        factory(OrcToolProvider.Factory.class);
        factory(OrcReviewSourceProvider.Factory.class);
        factory(OrcGitPushSourceProvider.Factory.class);
        factory(OrcCommitSourceProvider.Factory.class);
        factory(OrcReviewEventsWorker.Factory.class);
        
        // push processing helpers
        factory(ToCommonAncestor.Factory.class);
        factory(ToMergeSourceCommits.Factory.class);
        factory(MarkPullRequestParentsUninteresting.Factory.class);
        
        // gerrit events
        factory(PatchSetCreatedNotificationEvent.Factory.class);
        factory(ReviewerAddedNotificationEvent.Factory.class);
        factory(CommentAddedNotificationEvent.Factory.class);
        factory(ChangeAbandonedNotificationEvent.Factory.class);        
        factory(ChangeRestoredNotificationEvent.Factory.class);
        factory(ChangeMergedNotificationEvent.Factory.class);
        factory(DraftPublishedNotificationEvent.Factory.class);
        factory(OrcPushNotificationEvent.Factory.class);
        
        
        // These modules register the named caches and dispatcher pieces that other classes inject,
        // for example the @Named caches in OrcNotificationConfig and
        // OrcRabbitMqRepositoryConfigCache; removing one leaves those injections unsatisfied.
        install(OrcNotificationConfig.MODULE);
        install(RabbitMqDispatcher.MODULE);
        install(RabbitMqConnectionCacheCleaner.MODULE);
        install(OrcRabbitMqProjectConfigCache.MODULE);
        install(OrcRabbitMqRepositoryConfigCache.MODULE);
        install(OrcCommitSourceCache.MODULE);
        install(MergeCommitsCache.MODULE);
        
        // Singleton scope means the provider computes the SSH address once per injector.
        bind(String.class)
            .annotatedWith(GerritSshAddress.class)
            .toProvider(GerritSshAddressProvider.class)
            .in(Singleton.class);
        
        // Qualified with @OrcNotificationsSupported, so only injection points carrying that
        // annotation receive these implementations; unqualified requests are not affected.
        bind(LifecycleEventListener.class)
            .annotatedWith(OrcNotificationsSupported.class)
            .to(OrcNotificationListener.class);
        
        
        bind(PushNotificationDispatcher.class)
            .annotatedWith(OrcNotificationsSupported.class)
            .to(OrcPushNotificationDispatcher.class);
        
        // One executor instance is shared by everything that injects the annotated
        // ThreadPoolExecutor.
        bind(ThreadPoolExecutor.class)
            .annotatedWith(OrcNotificationsSupported.class)
            .toProvider(RabbitMqExecutorProvider.class)
            .in(Singleton.class);
        
        // Adds the listener to Gerrit's dynamic set, so it is called on git reference updates.
        DynamicSet.bind(binder(), GitReferenceUpdatedListener.class)
            .to(RefsMetaTeamforgeUpdateListener.class);
    }

    /**
     * Shared by all tasks that inject Gson, so payload formatting is decided here.
     */
    @Provides
    @Singleton
    Gson getGson() {
        final GsonBuilder builder = new GsonBuilder();
        // Lets Supplier-typed fields serialize through Gerrit's SupplierSerializer.
        builder.registerTypeAdapter(Supplier.class, new SupplierSerializer());
        // Field names change from camel case to snake case, e.g. sourceAssociationKey becomes
        // source_association_key.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }
}
