/*
 * Builds an immutable Identity from a Gerrit account and adds a TeamForge profile link when the
 * account has a username. The injected Builder holds the TeamForge base URL and one account, and
 * build copies the account's name, email and username into the Identity.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.common.base.Strings;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.inject.Inject;

/**
 * A Gerrit account in a webhook payload, with the link to its TeamForge user page.
 */
public class Identity {
  public final String name;
  public final String email;
  public final String username;
  public final String url;

  private Identity(String name, String email, String username, String url) {
    this.name = name;
    this.email = email;
    this.username = username;
    this.url = url;
  }

  public static class Builder {
    private final String tfUrl;
    private AccountAttribute account;

    @Inject
    Builder(@TeamForgeUrl String tfUrl) {
      this.tfUrl = tfUrl;
    }

    /**
     * A null account gives a null identity.
     */
    public Builder withAccount(AccountAttribute account) {
      this.account = account;
      return this;
    }

    public Identity build() {
      if (account == null) {
        return null;
      }
      // A null or empty username gives a null url. Otherwise the link is the base URL followed by
      // /sf/global/do/viewUser/ and the username, so username jdoe ends the link in viewUser/jdoe.
      String url = Strings.isNullOrEmpty(account.username) ? null
          : String.format("%s/sf/global/do/viewUser/%s", tfUrl, account.username);
      return new Identity(account.name, account.email, account.username, url);
    }
  }
}
