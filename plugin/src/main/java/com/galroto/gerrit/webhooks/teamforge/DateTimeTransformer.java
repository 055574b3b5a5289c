/*
 * Renders whole epoch seconds through Instant, so 0 gives "1970-01-01T00:00:00Z". The boxed
 * overload maps null to null.
 */
package com.galroto.gerrit.webhooks.teamforge;

import com.google.inject.Singleton;

import java.time.Instant;

/**
 * Gerrit event times (seconds since the epoch) as ISO-8601 UTC text, e.g.
 * "2017-05-04T10:15:30Z".
 */
@Singleton
public class DateTimeTransformer {
  public String apply(long epochSeconds) {
    return Instant.ofEpochSecond(epochSeconds).toString();
  }

  public String apply(Long epochSeconds) {
    return epochSeconds == null ? null : apply(epochSeconds.longValue());
  }
}
