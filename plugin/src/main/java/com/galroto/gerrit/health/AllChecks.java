/*
 * Runs the health checks supplied by the provider and builds a health report. The report includes
 * the host, the plugin version and the JVM start time, all computed once at construction. On each
 * request the provider returns the checks for the thorough flag. They run in order with either a
 * terse runner or a timed runner that swallows exceptions. The report is healthy only when every
 * result passed.
 */
package com.galroto.gerrit.health;

import com.galroto.gerrit.providers.HealthCheckProvider;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.joda.time.format.ISODateTimeFormat;

@Singleton
public class AllChecks {

    private final String host;
    private final String version;
    private final String startDate;
    private final HealthCheckProvider provider;

    /**
     * Terse runner: it records no timing, so the duration is 0, and any exception from a check
     * propagates to the caller of getHealthInfo.
     */
    private static final Function<HealthCheck, CheckResult> terseCheck = new Function<HealthCheck, CheckResult>() {
        @Override
        public CheckResult apply(@Nonnull HealthCheck hc) {
            return new CheckResult(hc.check());
        }
    };

    /**
     * Verbose runner: it measures wall-clock milliseconds and records a check that throws as
     * unhealthy, still with its duration.
     */
    private static final Function<HealthCheck, CheckResult> verboseCheck = new Function<HealthCheck, CheckResult>() {
        @Override
        public CheckResult apply(@Nonnull HealthCheck hc) {
            long startTime = System.currentTimeMillis();
            boolean result = false;
            try {
                result = hc.check();
            } catch (Exception ex) {
                // Ignore exceptions from checks
            }
            long finishTime = System.currentTimeMillis();
            return new CheckResult((finishTime - startTime), result);
        }
    };

    @Inject
    AllChecks(@CanonicalWebUrl String gerritUrl, HealthCheckProvider healthCheckProvider) {
        this.host = getHost(gerritUrl);
        // Read from the jar manifest of this package. The value is null when the manifest has no
        // implementation version.
        this.version = getClass().getPackage().getImplementationVersion();
        RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        this.startDate = ISODateTimeFormat.dateTime().print(mxBean.getStartTime());
        this.provider = healthCheckProvider;
    }

    public HealthInfo getHealthInfo(boolean verbose, boolean thorough) {
        Map<String, CheckResult> checkResult = performCheck(verbose, thorough);
        return new HealthInfo(getHealthStatus(checkResult), host, version, startDate, checkResult);
    }

    private String getHost(final String gerritUrl) {
        String prefix = "://";
        String suffix = "/gerrit";
        int startIndex = gerritUrl.indexOf(prefix);
        startIndex = startIndex == -1 ? 0 : startIndex + prefix.length();
        int endIndex = gerritUrl.lastIndexOf(suffix);
        endIndex = endIndex == -1 ? gerritUrl.length() : endIndex;
        return gerritUrl.substring(startIndex, endIndex);
    }

    /**
     * An empty result map counts as healthy.
     */
    private boolean getHealthStatus(Map<String, CheckResult> result) {
        for (CheckResult res : result.values()) {
            if (!res.isHealthy()) {
                return false;
            }
        }
        return true;
    }

    private Map<String, CheckResult> performCheck(boolean verbose, boolean thorough) {
        List<HealthCheck> checks = provider.get(thorough);
        // A LinkedHashMap keeps the provider's order in the report. A check with the same name as
        // an earlier one overwrites that earlier result.
        Map<String, CheckResult> result = new LinkedHashMap<>();
        Function<HealthCheck, CheckResult> checker = verbose ? verboseCheck : terseCheck;
        for (HealthCheck check : checks) {
            result.put(check.getName(), checker.apply(check));
        }
        return result;
    }

}
