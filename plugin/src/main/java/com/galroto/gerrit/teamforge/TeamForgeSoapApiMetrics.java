/*
 * Builds Gerrit metrics, all keyed by a short call name taken from each traced SOAP call, and
 * offers one method per kind of event.
 */
package com.galroto.gerrit.teamforge;

import com.google.gerrit.metrics.Counter1;
import com.google.gerrit.metrics.Description;
import com.google.gerrit.metrics.Field;
import com.google.gerrit.metrics.MetricMaker;
import com.google.gerrit.metrics.Timer1;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Implements metrics collection for CTF SOAP API calls. Counts calls, retries, and errors;
 * and times the latency of API calls.
 * Uses Gerrit specific {@link MetricMaker} API to collect metrics.
 */
@Singleton
public class TeamForgeSoapApiMetrics {
    private final Counter1<String> calls;
    private final Counter1<String> retries;
    private final Counter1<String> errors;
    private final Timer1<String> latency;

    @Inject
    TeamForgeSoapApiMetrics(MetricMaker metricMaker) {
        // One shared field lets calls, retries, errors and latency all be broken down by the same
        // call name.
        final Field<String> field = Field.ofString("call", "TeamForge SOAP API call");
        calls = metricMaker.newCounter(
                "soap_api/count",
                new Description("TeamForge SOAP API call count").setRate(),
                field);
        retries = metricMaker.newCounter(
                "soap_api/retries",
                new Description("TeamForge SOAP API call retry count").setRate(),
                field);
        errors = metricMaker.newCounter(
                "soap_api/errors",
                new Description("TeamForge SOAP API call error count").setRate(),
                field);
        latency = metricMaker.newTimer(
                "soap_api/latency",
                new Description("TeamForge SOAP API call latency")
                        .setCumulative()
                        .setUnit("milliseconds"),
                field);
    }

    /**
     * Keeps the text before the first "(" and trims it, so "login (user)" becomes "login". A name
     * with no "(" is kept whole, apart from trimming.
     */
    private String nameFor(AbstractTraceableCall.RemoteTraceable<?> call) {
        return StringUtils.substringBefore(call.name(), "(").trim();
    }

    /**
     * Each call adds to the call count. Any positive attempts value adds exactly one retry,
     * whatever its size, so attempts of 0 counts only the call and attempts of 3 counts one call
     * and one retry.
     */
    public void call(AbstractTraceableCall.RemoteTraceable<?> call, int attempts) {
        String name = nameFor(call);
        calls.increment(name);
        if (attempts > 0) {
            retries.increment(name);
        }
    }
    public void error(AbstractTraceableCall.RemoteTraceable<?> call) {
        errors.increment(nameFor(call));
    }
    /**
     * The returned context measures time from this call, and the latency is recorded when the
     * caller closes it.
     */
    public Timer1.Context start(AbstractTraceableCall.RemoteTraceable<?> call) {
        return latency.start(nameFor(call));
    }
}
