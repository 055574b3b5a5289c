/*
 * Wires the notification plugin into Guice: its sub-modules, caches, extension sets and the
 * listeners Gerrit calls for events, audits, lifecycle and the top menu. On a replication slave
 * nothing at all is bound. Caches are brought up eagerly so that listeners and services find them
 * ready.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectModule;
import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.meta.TeamForgeMetaModule;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.rest.NotificationRestModule;
import com.galroto.gerrit.template.MailTemplateModule;
import com.galroto.gerrit.transports.forum.TeamForgeForumNotificationModule;
import com.galroto.gerrit.transports.orc.NoOrcNotificationModule;
import com.galroto.gerrit.transports.orc.OrcNotificationModule;
import com.galroto.gerrit.webhooks.GerritWebhooksModule;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.extensions.webui.TopMenu;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Guice module class.
 */
public class TeamForgeNotifyModule extends DynamicSetModule {
    private final ConfigurationModuleHelper configurationHelper;

    private final CacheRegistrationModule cacheModule;

    @Inject
    TeamForgeNotifyModule(ConfigurationModuleHelper configurationHelper,
            CacheRegistrationModule cacheModule) {
        this.configurationHelper = configurationHelper;
        this.cacheModule = cacheModule;
    }

    @Override
    protected void configure() {
        // In slave replication mode the method returns before any binding, so on that node the
        // plugin contributes no listeners, caches or REST endpoints.
        if (ReplicationMode.SLAVE == configurationHelper.getReplicationMode()) {
            return;
        }

        // The [teamforge] settings and the TeamForge clients, as the sync plugin installs them.
        install(new TeamForgeApiModule());
        // CacheRegistrationModule checks the same flag to decide whether to install the repository
        // size mapping cache, so both choices follow one setting.
        if (configurationHelper.getOrcNotificationsSupported()) {
            install(new OrcNotificationModule());
        } else {
            install(new NoOrcNotificationModule());
        }

        install(cacheModule);
        install(PersistentCacheInitializer.module());
        install(new NotificationRestModule());
        install(new MailTemplateModule());
        install(new TeamForgeMetaModule());
        install(new NotificationDispatcher.Module());
        install(new TeamForgeForumNotificationModule());
        install(ProjectForumNotificationConfig.Cache.MODULE);
        install(TeamForgeExtendedRepositoryDataProvider.MODULE);
        // Generates the factory that ChangeNotificationListener uses to wrap ref-updated events
        // into push notification events.
        factory(PushNotificationEvent.Factory.class);

        // Declares extension sets that other modules can fill with transport factories and name
        // suggesters.
        DynamicSet.setOf(binder(), NotificationTransportFactory.class);
        DynamicSet.setOf(binder(), NotificationTransportNameSuggester.class);

        // bring up cache before any actions take place
        bind(PersistentCacheInitializer.class);
        // The eager singleton builds the persistent cache initializer when the injector is
        // created, before any listener receives events.
        bind(PluginCacheInitializer.class).to(
                PersistentCacheInitializer.class).asEagerSingleton();
        // ChangeNotificationListener is registered as both a lifecycle listener and an event
        // listener; because it is a singleton, start, stop and events reach one instance and its
        // single ORC listener.
        bindDynamicSet(LifecycleListener.class,
                ChangeNotificationListener.class);
        bindDynamicSet(EventListener.class, ChangeNotificationListener.class);
        bindDynamicSet(AuditListener.class, NotificationAuditListener.class);
        bindDynamicSet(TopMenu.class, NotificationTopMenu.class);
        install(new TeamForgeCommitObjectModule());
        install(new GerritWebhooksModule());
    }

    @Provides
    @Singleton
    ScheduledExecutorService getSerScheduledExecutorService() {
        return Executors.newScheduledThreadPool(1);
    }
}
