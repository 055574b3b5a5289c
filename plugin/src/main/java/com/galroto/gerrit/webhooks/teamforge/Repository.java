/*
 * Immutable payload value built through Builder: each with-method stores one field and returns the
 * same builder for chaining, and build copies the five current values into public final fields.
 * Fields never set stay null, and a builder can be reused, since build reads its values anew each
 * time.
 */
package com.galroto.gerrit.webhooks.teamforge;

/**
 * The repository of a webhook payload.
 */
public class Repository {
  public final String id;
  public final String name;
  public final String fullName;
  public final String description;
  public final String url;

  /**
   * Takes the builder's values at this moment, so later builder calls do not change this instance.
   */
  private Repository(Builder b) {
    this.id = b.id;
    this.name = b.name;
    this.fullName = b.fullName;
    this.description = b.description;
    this.url = b.url;
  }

  public static class Builder {
    private String id;
    private String name;
    private String fullName;
    private String description;
    private String url;

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Builder withFullName(String fullName) {
      this.fullName = fullName;
      return this;
    }

    public Builder withDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder withUrl(String url) {
      this.url = url;
      return this;
    }

    public Repository build() {
      return new Repository(this);
    }
  }
}
