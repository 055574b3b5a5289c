/*
 * Wraps a JGit Config that holds one "remote" subsection per webhook URL, plus the key names the
 * writer in WebhooksConfigRefresher uses. EMPTY wraps a fresh Config and stands for "no webhooks".
 */
package com.galroto.gerrit.webhooks;

import org.eclipse.jgit.lib.Config;

class WebhooksConfig {
  static final WebhooksConfig EMPTY = new WebhooksConfig(new Config());

  static final String SECTION = "remote";
  static final String URL = "url";
  static final String TYPE = "type";
  static final String EVENT = "event";
  static final String SSL_VERIFY = "sslVerify";
  static final String CONNECTION_TIMEOUT = "connectionTimeout";
  static final String SOCKET_TIMEOUT = "socketTimeout";
  static final String MAX_TRIES = "maxTries";

  private final Config cfg;

  WebhooksConfig(Config cfg) {
    this.cfg = cfg;
  }

  Config getConfig() {
    return cfg;
  }

  boolean isEmpty() {
    return cfg.getSections().isEmpty() && cfg.getSubsections(SECTION).isEmpty();
  }
}
