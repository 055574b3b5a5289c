/*
 * Registers two Gerrit metrics labelled by a "replica" string field: a cumulative millisecond
 * timer sync/latency and a rate counter sync/errors. start opens a timing context for one replica,
 * and closing that context records the elapsed time; error increments the error count for that
 * replica.
 */
package com.galroto.gerrit.replication;

import com.google.gerrit.metrics.Counter1;
import com.google.gerrit.metrics.Description;
import com.google.gerrit.metrics.Field;
import com.google.gerrit.metrics.MetricMaker;
import com.google.gerrit.metrics.Timer1;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeSyncMetrics {
  private final Timer1<String> latency;
  private final Counter1<String> errors;

  @Inject
  TeamForgeSyncMetrics(final MetricMaker metricMaker) {
    // Both metrics share this field, so latency and error figures are split by the same replica
    // label.
    final Field<String> field = Field.ofString("replica", "TeamForge Replica");
    this.latency = metricMaker.newTimer("sync/latency",
        new Description("Time spent refreshing replica").setCumulative().setUnit("milliseconds"), field);
    this.errors = metricMaker.newCounter("sync/errors",
        new Description("Count of errors when refreshing replica").setRate(), field);
  }

  Timer1.Context start(String name) {
    return latency.start(name);
  }

  public void error(final String name) {
    errors.increment(name);
  }
}
