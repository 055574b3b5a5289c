/*
 * Fetches a webhook configuration stored as JSON in a remote integration data service and parses
 * it into the requested list type. read gets the webhooks namespace from the cache, then requests
 * the "configuration" entry for the given id. It returns empty when there is no namespace, no or
 * blank payload, a reported exception, or JSON that fails to parse. The name only labels log
 * messages.
 */
package com.galroto.gerrit.webhooks;

import com.galroto.gerrit.caches.DataNamespacesCache;
import com.galroto.gerrit.teamforge.IntegrationDataSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebhookReader {
  private static final Logger LOG = LoggerFactory.getLogger(WebhookReader.class);

  private static final Gson GSON = new GsonBuilder().create();

  private final DataNamespacesCache namespaces;
  private final IntegrationDataSoap soap;

  @Inject
  WebhookReader(final DataNamespacesCache namespaces,
                final IntegrationDataSoap soap) {
    this.namespaces = namespaces;
    this.soap = soap;
  }

  public <T extends AbstractWebhooks<? extends Webhook>>
  Optional<T> read(final String id,
                   final String name,
                   final Class<T> clazz) {

    final Optional<String> namespace = namespaces.getWebhooksNamespace();
    if (!namespace.isPresent()) {
      return Optional.empty();
    }

    final Response<String> config = soap.getDataById(namespace.get(), id, "configuration");
    // A missing or empty payload is treated as "no configuration" and logged at trace level only,
    // not as an error.
    if (config.isMissing() || Strings.isNullOrEmpty(config.payload().get())) {
      LOG.trace("There is no webhooks configuration for {}[{}]", name, id);

      return Optional.empty();
    }

    if (config.exception().isPresent()) {
      Response.logError(LOG, config, String.format("Getting webhooks configuration for %s[%s] failed.", name, id));

      return Optional.empty();
    }

    try {
      // Gson can return null, for instance for the JSON literal null; ofNullable turns that into
      // empty.
      return Optional.ofNullable(GSON.fromJson(config.payload().get(), clazz));
    } catch (JsonSyntaxException e) {
      LOG.error("Getting webhooks configuration for {}[{}] failed.", name, id, e);

      return Optional.empty();
    }
  }
}
