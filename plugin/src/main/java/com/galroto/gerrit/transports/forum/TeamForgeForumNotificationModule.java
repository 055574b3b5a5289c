/*
 * Wires TeamForge forum transports into Guice. It binds assisted factories for the forum transport
 * and the git-multimail script, installs the git-multimail task module, and adds a transport
 * factory and a name suggester to Gerrit's dynamic sets. It also registers PythonDispatcher as a
 * lifecycle listener. ForumTransportFactory claims ids by prefix and hands each id, unchanged, to
 * the transport factory.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.transports.forum.gitmultimail.MultiMailPythonScript;
import com.galroto.gerrit.transports.forum.gitmultimail.MultiMailPythonTask;
import com.galroto.gerrit.transports.forum.gitmultimail.PythonDispatcher;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.lifecycle.LifecycleModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * TeamForge forums as notification transports: a forum id (forumNNNN) in a project's
 * notification config makes push and history-protection events posts in that forum.
 */
public class TeamForgeForumNotificationModule extends FactoryModule {
  /**
   * The match is case-sensitive and by prefix only, so "forum" on its own or "forumX" is also
   * claimed.
   */
  private static final String FORUM_ID_PREFIX = "forum";

  @Singleton
  static class ForumTransportFactory implements NotificationTransportFactory {
    private final TeamForgeForumNotificationTransport.Factory factory;

    @Inject
    ForumTransportFactory(TeamForgeForumNotificationTransport.Factory factory) {
      this.factory = factory;
    }

    @Override
    public boolean canHandle(String id) {
      // A null id is refused instead of throwing, so other factories in the dynamic set can still
      // be asked.
      return id != null && id.startsWith(FORUM_ID_PREFIX);
    }

    @Override
    public NotificationTransport create(String id) {
      // Every call builds a new transport; nothing here caches transports per id.
      return factory.create(id);
    }
  }

  @Override
  protected void configure() {
    factory(TeamForgeForumNotificationTransport.Factory.class);
    factory(MultiMailPythonScript.Factory.class);
    install(new MultiMailPythonTask.Module());
    // DynamicSet bindings add this factory to the set Gerrit iterates; they do not replace other
    // transport factories.
    DynamicSet.bind(binder(), NotificationTransportFactory.class).to(ForumTransportFactory.class);
    DynamicSet.bind(binder(), NotificationTransportNameSuggester.class)
        .to(TeamForgeForumNotificationTransportNameSuggester.class);
    // Registering PythonDispatcher as a lifecycle listener ties its start and stop hooks, and so
    // the executor used by dispatch, to the plugin's lifecycle.
    install(new LifecycleModule() {
      @Override
      protected void configure() {
        listener().to(PythonDispatcher.class);
      }
    });
  }
}
