// Stands in for the patched Gerrit host: the account data a backend hands over when an account is
// made for a user it authenticated.
package com.google.gerrit.server.auth;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class UserData {
  private final String username;
  private final String displayName;
  private final String emailAddress;
  private final String externalId;
  private final ImmutableSet<String> alternateEmails;

  private UserData(Builder b) {
    username = b.username;
    displayName = b.displayName;
    emailAddress = b.emailAddress;
    externalId = b.externalId;
    alternateEmails = b.alternateEmails;
  }

  public String getUsername() {
    return username;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getExternalId() {
    return externalId;
  }

  public Set<String> getAlternateEmails() {
    return alternateEmails;
  }

  public static class Builder {
    private final String username;
    private String displayName;
    private String emailAddress;
    private String externalId;
    private ImmutableSet<String> alternateEmails = ImmutableSet.of();

    public Builder(String username) {
      this.username = username;
    }

    public Builder setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public Builder setExternalId(String externalId) {
      this.externalId = externalId;
      return this;
    }

    /** Null entries are dropped. */
    public Builder setAlternateEmails(Set<String> emails) {
      ImmutableSet.Builder<String> s = ImmutableSet.builder();
      for (String e : emails) {
        if (e != null) {
          s.add(e);
        }
      }
      alternateEmails = s.build();
      return this;
    }

    public UserData build() {
      return new UserData(this);
    }
  }
}
